/*
 * Covers the merchant detail screen and the ways into it: a row in the directory, a shared places
 * link, and a launcher shortcut carrying a merchant id. launch builds RootActivity with the
 * intent, follows to the loading screen, and waits until it either shows the detail fragment or
 * finishes and hands off. Callers get whichever screen the app settles on. Outgoing actions such
 * as dialling, directions and sharing are checked as started intents, with installApp first
 * registering a device app to handle them. The test server supplies merchants and records the log
 * entries checked here.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.widgets.maps.StaticMapView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import static com.squareup.cardcase.ui.MerchantScreens.find;
import static com.squareup.cardcase.ui.MerchantScreens.merchantList;
import static com.squareup.cardcase.ui.MerchantScreens.row;
import static com.squareup.cardcase.ui.MerchantScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MerchantDetailTest {
  @Rule public final App app = new App();
  private final MerchantScreens screens = new MerchantScreens();

  @Test public void rowOpensMerchantWithInfoItemsAndViewLog() throws Exception {
    // The geo handler is registered before any screen opens, so the directions step later has an
    // app that accepts the geo intent.
    installApp("org.example.maps", Intent.ACTION_VIEW);
    Activity detail = openFromDirectory("Golden Crust Bakery");
    assertEquals("Golden Crust Bakery", title(detail));
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Polls the server's recorded log because the view entry can arrive after the screen is
        // shown; its body is the merchant's id.
        return app.server.logEntries().toString()
            .contains("LogEntry{category=merchant/view, body=\"102\"}");
      }
    });

    detail.findViewById(R.id.more_info_row).performClick();
    final Activity info = App.follow(detail);
    assertTrue(shows(info.getWindow().getDecorView(),
        "Sourdough, rye and seasonal fruit tarts baked daily."));
    App.await(new Callable<Boolean>() { // the static map arrives with its pin
      @Override public Boolean call() {
        // The pin is child 1 of the static map view; only its visibility is checked.
        StaticMapView map = (StaticMapView) info.findViewById(R.id.merchant_loc_map);
        return ((ImageView) map.getChildAt(1)).getVisibility() == View.VISIBLE;
      }
    });
    info.findViewById(R.id.merchant_phone).performClick();
    Intent dial = shadowOf(info).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals(Uri.parse("tel:(415) 555-0102"), dial.getData());
    // Tapping the address opens a confirmation dialog. Directions start only after the positive
    // button is pressed and the looper has run the posted work.
    info.findViewById(R.id.address_section).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent directions = shadowOf(info).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, directions.getAction());
    // Coordinates first, then a query of the percent-encoded street address with the merchant's
    // name in parentheses.
    assertEquals("geo:37.7648,-122.4219?q=3120%2016th%20St%20San%20Francisco%20CA%2094103"
        + " (Golden Crust Bakery)", directions.getData().toString());

    detail.findViewById(R.id.items_for_sale_row).performClick();
    Activity items = App.follow(detail);
    // The items screen loads the merchant's menu page from the server under its places token.
    assertEquals(app.server.baseUrl() + "places/gc4m8k/menu",
        shadowOf(find(items.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
  }

  @Test public void sharesMerchantAndAddsShortcutThatReopensIt() throws Exception {
    installApp("org.example.messages", Intent.ACTION_SEND);
    Activity detail = openFromDirectory("Golden Crust Bakery");
    Menu menu = MerchantScreens.menu(detail);

    // Opening the share item fills its submenu with activities that accept text/plain sends; item
    // 0 is expected to be the app installed above.
    menu.performIdentifierAction(R.id.menu_share_card, 0);
    SubMenu targets = menu.findItem(R.id.menu_share_card).getSubMenu();
    targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
    Intent share = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals("Pay at Golden Crust Bakery just by saying your name: "
        + app.server.baseUrl() + "places/gc4m8k", share.getStringExtra(Intent.EXTRA_TEXT));

    // The shortcut is confirmed in a dialog and installed by broadcast, which is polled for. If
    // several install broadcasts were sent, the last one wins.
    menu.performIdentifierAction(R.id.menu_add_shortcut, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .performClick();
    final Intent[] install = new Intent[1];
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
          if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
            install[0] = sent;
          }
        }
        return install[0] != null;
      }
    });
    assertEquals("Golden Crust Bakery", install[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    assertNotNull((Bitmap) install[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

    // The shortcut's own intent is launched on the id path, so the queued tasks must run before
    // the merchant loads.
    Intent shortcut = install[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    Activity reopened = launch(shortcut, true);
    assertTrue(reopened instanceof MerchantDetailActivity);
    assertEquals("Golden Crust Bakery", title(reopened));
  }

  @Test public void placesLinkOpensMerchant() throws Exception {
    app.signIn("pat@example.com", true);
    Activity detail = launch(link("pl2v9d"), false);
    assertTrue(detail instanceof MerchantDetailActivity);
    assertEquals("Paper Lantern Books", title(detail));
  }

  /** The merchant reply and the account/status reply reach the main thread together. */
  @Test public void linkShowsMerchantWhenBothRepliesArriveTogether() throws Exception {
    app.signIn("pat@example.com", true);
    // Built directly rather than through launch, so the test controls when the two replies are
    // handled.
    Activity root = Robolectric.buildActivity(RootActivity.class, link("pl2v9d")).setup().get();
    final MerchantDetailActivity loading = (MerchantDetailActivity) App.follow(root);
    ShadowPausedMessageQueue queue =
        (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
    // Waits in real time, up to 10 s, for at least two messages to sit in the main queue so both
    // replies are handled together. If time runs out it carries on, and the wait below must still
    // pass.
    long end = System.currentTimeMillis() + 10000;
    while (queue.internalGetSize() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return loading.getSupportFragmentManager().findFragmentByTag("DETAIL_FRAGMENT_TAG") != null;
      }
    });
    assertEquals("Paper Lantern Books", title(loading));
  }

  /** A merchant that can't be loaded, by link or by id, leaves for pay home with a toast. */
  @Test public void unknownMerchantGoesToPayHome() throws Exception {
    app.signIn("pat@example.com", true);
    // An unknown token makes the loading screen finish, so launch follows it to pay home.
    assertTrue(launch(link("nosuch"), false) instanceof PayHomeActivity);
    assertEquals("That card could not be found.", ShadowToast.getTextOfLatestToast());

    // The toast record is cleared so the second check cannot pass on the first toast.
    ShadowToast.reset();
    // A shortcut-style intent with an id that no merchant has takes the id path through the queued
    // tasks.
    Intent shortcut = new Intent(Intent.ACTION_MAIN)
        .setClass(RuntimeEnvironment.getApplication(), RootActivity.class)
        .putExtra("merchant_id", "999");
    assertTrue(launch(shortcut, true) instanceof PayHomeActivity);
    assertEquals("That card could not be found.", ShadowToast.getTextOfLatestToast());
  }

  private Activity openFromDirectory(String name) throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    row(merchantList(home), name).performClick();
    return App.follow(home);
  }

  /** The merchant's shared link, resolved by the package manager as a browser tap would be. */
  private Intent link(String token) {
    // Marked browsable, as a browser's link is, so only activities whose filters accept browsable
    // views of this URL can match.
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(app.server.baseUrl() + "places/" + token))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolving through the package manager checks that the manifest routes this URL to
    // RootActivity. The intent is then made explicit, so building the activity does not rely on
    // resolution again.
    ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(RootActivity.class.getName(), handler.activityInfo.name);
    return intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
  }

  /**
   * Starts the app with the intent (as the launcher or a browser does) and returns the screen it
   * settles on once the merchant has loaded (by id through the queue, or by token), after a
   * restart into the merchant's theme or a return to pay home.
   */
  private Activity launch(Intent intent, boolean byId) throws Exception {
    // setup takes RootActivity through create, start and resume, after which it is expected to
    // have started the loading screen.
    Activity root = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
    final Activity loading = App.follow(root);
    // On the id path the merchant loads only once the queued tasks are run here.
    if (byId) screens.runQueuedTasks();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // The cast is reached only while the screen has not finished, so a screen that is still
        // loading is taken to be the detail screen.
        return loading.isFinishing() || ((MerchantDetailActivity) loading)
            .getSupportFragmentManager().findFragmentByTag("DETAIL_FRAGMENT_TAG") != null;
      }
    });
    // A finished loading screen means the app moved on, so the screen it started is returned
    // instead.
    return loading.isFinishing() ? App.follow(loading) : loading;
  }

  /** A device app whose activity handles the action (with any data for a view). */
  private static void installApp(String packageName, String action) throws Exception {
    ComponentName activity = new ComponentName(packageName, packageName + ".Main");
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Send filters match by MIME type and view filters by the geo scheme, so each installed app
    // takes the intent its test fires.
    if (action.equals(Intent.ACTION_SEND)) {
      filter.addDataType("text/plain");
    } else {
      filter.addDataScheme("geo");
    }
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addActivityIfNotPresent(activity);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForActivity(activity, filter);
  }

  private static String title(Activity activity) {
    // Reads the ActionBarSherlock bar's title, so the activity must be a SherlockFragmentActivity
    // or the cast fails.
    return ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle().toString();
  }
}
