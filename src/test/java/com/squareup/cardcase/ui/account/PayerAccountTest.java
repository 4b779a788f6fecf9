/*
 * Checks the payer account screen: what it shows of the signed-in account, FAQs loaded from the
 * server and kept in the faq-cache file, the cached list shown when the network fails, the signup
 * incentive line, and which incentives Account keeps. freshProcess runs before each test because
 * the screen keeps its cache file in a static that would otherwise carry over from the last test.
 * openAccount is also used by EditAccountTest to reach this screen.
 */
package com.squareup.cardcase.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.Gson;
import com.squareup.Authenticator;
import com.squareup.Card;
import com.squareup.card.CardBrandResources;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.FaqResponse;
import com.squareup.user.Account;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayerAccountTest {
  @Rule public final App app = new App();

  /**
   * The screen keeps its FAQ cache file in a static, made once per process under the data
   * directory. On a device that directory lasts as long as the app; the host gives each test a new
   * one but keeps statics, so each test starts as a fresh process would.
   */
  @Before public void freshProcess() throws Exception {
    Field cache = PayerAccountActivity.class.getDeclaredField("faqJsonFile");
    cache.setAccessible(true);
    // A null target sets the static field; the screen then makes its cache file again under this
    // test's data directory.
    cache.set(null, null);
  }

  @Test public void accountScreenShowsTheAccountAndOpensFaqs() throws Exception {
    Activity account = openAccount(app.signIn("pat@example.com", true));
    final ViewGroup faqs = (ViewGroup) account.findViewById(R.id.frequently_asked_questions);
    final View photoPrompt = account.findViewById(R.id.account_user_prompt);
    // Two separate loads finish in any order, so the wait covers both: the FAQ rows and the photo
    // prompt being hidden for a user who has a photo.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return faqs.getChildCount() > 0 && photoPrompt.getVisibility() == View.GONE;
      }
    });
    assertEquals("Pat Buyer", text(account, R.id.user_account_name));
    TextView card = (TextView) account.findViewById(R.id.user_account_card);
    // The card row shows only the last four digits.
    assertEquals("1111", card.getText().toString());
    // The card's left drawable is the Visa brand icon resource.
    assertEquals(CardBrandResources.forBrand(Card.Brand.VISA).iconColor,
        shadowOf(card.getCompoundDrawables()[0]).getCreatedFromResId());
    assertEquals(View.GONE, account.findViewById(R.id.incentive_display).getVisibility());
    // Four rows from the server; the one at index 1 is the question whose link is opened below.
    assertEquals(4, faqs.getChildCount());
    assertEquals("Which cards can I use?", ((TextView) faqs.getChildAt(1)).getText().toString());
    final File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faq-cache");
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() throws Exception { // the list shown is kept on disk
        return cache.isFile() && new String(Files.readAllBytes(cache.toPath()), "UTF-8")
            .contains("Where are my receipts?");
      }
    });

    String url = app.server.baseUrl() + "help/card_case/which-cards";
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // A browser registered for this exact intent makes the FAQ link resolvable, so clicking the
    // row starts it.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.example.browser";
    browser.activityInfo.name = "org.example.browser.Browse";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(view, browser);
    faqs.getChildAt(1).performClick();
    Intent started = shadowOf(account).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(url, started.getDataString());
  }

  @Test public void incentiveFromSignupShowsWithItsExpiry() throws Exception {
    app.server.setIncentiveOffer("offer-1");
    // Sent before any login, so post adds no session header.
    post("account/create",
        "email=new@example.com&password=password1&name=Nia+New&incentive_offer_token=offer-1");
    // 28L keeps the product in long: 28 days is 2,419,200,000 ms, more than the int maximum of
    // 2,147,483,647.
    String expiry = new SimpleDateFormat("MMMM d, yyyy")
        .format(new Date(System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000));
    App.logIn("new@example.com");
    // Without a photo and card, login goes on to account editing; the user starts the app again.
    final Activity home = App.follow(App.launch());
    // Pay home shows the account alert while there is an incentive; it opens the account.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        View alert = home.getWindow().getDecorView().findViewById(R.id.account_alert);
        return alert != null && alert.isShown();
      }
    });
    home.getWindow().getDecorView().findViewById(R.id.account_alert).performClick();
    Activity account = App.follow(home);

    TextView incentive = (TextView) account.findViewById(R.id.incentive_display);
    assertEquals(View.VISIBLE, incentive.getVisibility());
    assertEquals("You have a free credit!\nUse it at any participating shop before " + expiry + ".",
        incentive.getText().toString());
    // With no card on the account, the card row invites adding one.
    assertEquals(account.getString(R.string.add_payment_card_title),
        text(account, R.id.user_account_card));
  }

  @Test public void faqsShowFromTheDiskCacheWhenTheNetworkFails() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    // What an earlier run left in the cache, written as the screen writes it.
    File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "faq-cache");
    // Written synchronously so the file is complete before the screen reads it.
    PersistentFileFactory.getJsonFile(cache, FaqResponse.class).setSynchronous(FaqResponse.mock());
    app.server.stop();

    Activity account = openAccount(home);
    final ViewGroup faqs = (ViewGroup) account.findViewById(R.id.frequently_asked_questions);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return faqs.getChildCount() > 0;
      }
    });
    // Three rows, the cached mock list, instead of the server's four show that the disk copy was
    // used.
    assertEquals(3, faqs.getChildCount());
    assertEquals("Mock Faq 1", ((TextView) faqs.getChildAt(0)).getText().toString());
  }

  @Test public void onlyAFirstIncentiveOfTenDollarsCounts() throws Exception {
    app.signIn("pat@example.com", true);
    Account account = Account.forUser(App.get(Authenticator.class).getUser());

    // A single incentive of 1000 cents is kept.
    account.refresh(status("[{\"available_amount_cents\":1000,"
        + "\"expires_at\":\"2030-01-31T00:00:00Z\"}]"));
    assertNotNull(account.getIncentive());
    // The first entry is 500 cents, and the 1000 after it is not taken, so only the first entry is
    // looked at.
    account.refresh(status("[{\"available_amount_cents\":500},{\"available_amount_cents\":1000}]"));
    assertNull(account.getIncentive());
    account.refresh(status("[]"));
    assertNull(account.getIncentive());
  }

  private static AccountStatusResponse status(String incentives) {
    // The incentives go into an otherwise fixed successful status with no payment sources.
    return new Gson().fromJson("{\"success\":true,\"incentives\":" + incentives
        + ",\"payment_sources\":[]}", AccountStatusResponse.class);
  }

  /** Picks "account" in pay home's navigation list and returns the screen it opens. */
  public static Activity openAccount(Activity home) throws Exception {
    // The message names the activity that is actually showing if pay home is not it.
    assertTrue(home.toString(), home instanceof SherlockFragmentActivity);
    ((SherlockFragmentActivity) home).getSupportActionBar().setSelectedNavigationItem(3);
    return App.follow(home);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** A form post to the stand-in, as the app's REST client sends it. */
  private void post(String path, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
    c.setRequestMethod("POST");
    // No session header is sent, since this post is used before any login.
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    c.setDoOutput(true);
    OutputStream out = c.getOutputStream();
    out.write(form.getBytes("UTF-8"));
    out.close();
    // Any other status fails the test here rather than later at login.
    assertEquals(200, c.getResponseCode());
  }
}
