/*
 * Drives the favourites flow end to end under Robolectric: a user signs in, the directory lists
 * merchants, and the tests star or unstar them, then check both the screens and the cards the
 * server keeps for the account. OtherPhone is a second session on the same account that calls
 * app.server over HTTP, so a test can put a card on the server before a sync or confirm that a
 * change arrived. Card syncs and card changes are carried out by queued tasks that the test runs
 * through MerchantScreens, so each check of server state comes after a runQueuedTasks call.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.queue.QueueService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.squareup.cardcase.ui.MerchantScreens.merchantList;
import static com.squareup.cardcase.ui.MerchantScreens.names;
import static com.squareup.cardcase.ui.MerchantScreens.navigate;
import static com.squareup.cardcase.ui.MerchantScreens.row;
import static com.squareup.cardcase.ui.MerchantScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
  /**
   * The app's sign-in and OtherPhone both use this address, so both sessions act on the same
   * account's cards.
   */
  private static final String EMAIL = "pat@example.com";

  @Rule public final App app = new App();
  /**
   * Holds the QueueService this test has started, so the queued tasks of one test run on one
   * service instance.
   */
  private final MerchantScreens screens = new MerchantScreens();

  @Test public void rowStarKeepsACardAndDetailMenuRemovesIt() throws Exception {
    Activity home = app.signIn(EMAIL, true);
    final ListView directory = merchantList(home);
    // Lets the first sync finish before anything is starred, so a later sync can't overwrite the
    // starred state.
    screens.runQueuedTasks(); // the first card sync
    OtherPhone phone = new OtherPhone(EMAIL);

    star(directory, "Golden Crust Bakery");
    assertEquals("Golden Crust Bakery saved to your cards", ShadowToast.getTextOfLatestToast());
    // The toast appears at once, but the star's drawable changes later, so the test polls until
    // the row's button shows the favourite resource.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        ImageButton star = (ImageButton) row(directory, "Golden Crust Bakery")
            .findViewById(R.id.favorites_button);
        return shadowOf(star.getDrawable()).getCreatedFromResId()
            == R.drawable.action_bar_is_favorite;
      }
    });
    // The keep request is queued, so the server lists merchant 102 only after this run.
    screens.runQueuedTasks();
    assertEquals(Arrays.asList("102"), phone.keptMerchantIds());

    // Position 2 of the action bar's navigation list is the favourites screen, which now lists the
    // one starred merchant.
    navigate(home, 2);
    ListView favorites = merchantList(home);
    assertEquals(Arrays.asList("Golden Crust Bakery"), names(favorites.getAdapter()));

    row(favorites, "Golden Crust Bakery").performClick();
    Activity detail = App.follow(home);
    // Runs the tasks the detail screen queues (card details) before its menu toggle is pressed.
    screens.runQueuedTasks();
    detail.findViewById(R.id.menu_favorites_toggle).performClick();
    assertEquals("Golden Crust Bakery removed from your cards", ShadowToast.getTextOfLatestToast());
    screens.runQueuedTasks();
    assertEquals(Collections.<String>emptyList(), phone.keptMerchantIds());
    // With no favourites left, the screen shows its empty state text in place of the list.
    assertTrue(shows(home.getWindow().getDecorView(), "No Favorites Yet"));
  }

  /** The card sync brings in cards kept elsewhere, with their merchants. */
  @Test public void syncBringsCardsKeptOnAnotherPhone() throws Exception {
    Activity home = app.signIn(EMAIL, true);
    ListView directory = merchantList(home);
    // The card goes on the server before the first sync runs, so that sync is what brings it to
    // this phone.
    new OtherPhone(EMAIL).keep("card-on-other-phone", "103");

    screens.runQueuedTasks();
    View row = row(directory, "Paper Lantern Books");
    // The badge in the directory row is the mark of a merchant with a kept card.
    assertEquals(View.VISIBLE, row.findViewById(R.id.badge).getVisibility());
    navigate(home, 2);
    assertEquals(Arrays.asList("Paper Lantern Books"), names(merchantList(home).getAdapter()));
  }

  /** A card sync that fails offline stays queued and runs once the network is back. */
  @Test public void syncThatFailsOfflineRunsWhenTheNetworkIsBack() throws Exception {
    Activity home = app.signIn(EMAIL, true);
    ListView directory = merchantList(home);
    new OtherPhone(EMAIL).keep("card-on-other-phone", "103");
    // With the server stopped, the first sync attempt can only fail.
    app.server.stop();
    // Starts the queue once without waiting for it to empty, since the failed task stays queued;
    // settle then gives that attempt time to fail.
    screens.startQueuedTasks();
    App.settle(500);

    app.server.start();
    // Robolectric only records service starts, so the restart is sent by hand and then run by
    // runQueuedTasks.
    home.startService(new Intent(home, QueueService.class)); // as the connectivity receiver does
    screens.runQueuedTasks();
    assertEquals(View.VISIBLE,
        row(directory, "Paper Lantern Books").findViewById(R.id.badge).getVisibility());
  }

  /** A card kept at a shop that has left the directory is left out, and other shops still open. */
  @Test public void aCardAtAClosedShopIsLeftOut() throws Exception {
    Activity home = app.signIn(EMAIL, true);
    ListView directory = merchantList(home);
    // The id is pasted into the form unencoded, so the body becomes merchant_id=103&geofence=true
    // and the card carries a second field.
    new OtherPhone(EMAIL).keep("card-at-closed-shop", "103&geofence=true"); // a card that geofences
    app.server.closeMerchant("103");
    screens.runQueuedTasks();

    // Opening another merchant shows that the sync, having dropped the closed shop's card, left
    // the rest of the directory working.
    row(directory, "Blue Door Coffee").performClick();
    Activity detail = App.follow(home);
    screens.runQueuedTasks();
    assertTrue(shows(detail.getWindow().getDecorView(), "Blue Door Coffee"));
    navigate(home, 2);
    // merchantList waits for a non-empty list and would never return here, so the test waits a
    // fixed time before looking for the empty state.
    App.settle(300);
    assertTrue(shows(home.getWindow().getDecorView(), "No Favorites Yet"));
  }

  /** Favourites are listed nearest first, whatever order they were kept in. */
  @Test public void favoritesAreSortedByDistance() throws Exception {
    Activity home = app.signIn(EMAIL, true);
    ListView directory = merchantList(home);
    screens.runQueuedTasks();

    // Starred in an order other than the expected one, so the assertion can only pass if the
    // screen sorts by distance.
    star(directory, "Blue Door Coffee");
    star(directory, "Paper Lantern Books");
    star(directory, "Golden Crust Bakery");
    navigate(home, 2);
    assertEquals(Arrays.asList("Blue Door Coffee", "Golden Crust Bakery", "Paper Lantern Books"),
        names(merchantList(home).getAdapter()));
  }

  /** Long-presses the merchant's row for its actions and taps the star. */
  private static void star(ListView list, String name) {
    View row = row(list, name);
    // The long press shows the row's actions, including the favourites button clicked next.
    row.performLongClick();
    row.findViewById(R.id.favorites_button).performClick();
  }

  /** The same account signed in on another phone, which talks to the stand-in directly. */
  private final class OtherPhone {
    /**
     * Token from login, sent as "Session <token>" in the Authorization header of later calls.
     */
    private final String session;

    /**
     * Logs in with the form email=<encoded address>&password=password1 and keeps the session_token
     * from the JSON reply.
     */
    OtherPhone(String email) throws IOException {
      JsonObject login = call("POST", "login", "email=" + URLEncoder.encode(email, "UTF-8")
          + "&password=password1", null);
      session = login.get("session_token").getAsString();
    }

    void keep(String cardId, String merchantId) throws IOException {
      // Creates or replaces the card under cardId for the given merchant on the server.
      call("PUT", "card-case/merchant-cards/" + cardId, "merchant_id=" + merchantId, session);
    }

    /**
     * Returns the merchant_id of each card in the reply's entities array, in server order; the
     * list is empty when nothing is kept.
     */
    List<String> keptMerchantIds() throws IOException {
      List<String> ids = new ArrayList<String>();
      JsonArray cards = call("GET", "card-case/merchant-cards", null, session)
          .getAsJsonArray("entities");
      for (JsonElement card : cards) ids.add(card.getAsJsonObject().get("merchant_id").getAsString());
      return ids;
    }

    /**
     * A null form sends no body and a null session sends no Authorization header; getInputStream
     * throws IOException on an error status, so a failed call fails the test.
     */
    private JsonObject call(String method, String path, String form, String session)
        throws IOException {
      HttpURLConnection connection =
          (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
      connection.setRequestMethod(method);
      if (session != null) connection.setRequestProperty("Authorization", "Session " + session);
      if (form != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput must be set before getOutputStream, and writing the body is what sends the
        // form.
        connection.getOutputStream().write(form.getBytes("UTF-8"));
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the reply 4096 bytes at a time until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
      in.close();
      // The reply must be a JSON object; a bare array would make getAsJsonObject throw.
      return new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
    }
  }
}
