/*
 * Follows tabs from check-in to their notifications, using Host to sign in, check in, deliver
 * service starts and move the looper clock. The ongoing notification is read from the foreground
 * service's shadow. One-shot notifications are read from the NotificationManager shadow, with the
 * tab id as tag plus their own id. Taps go through each notification's saved content intent, and
 * clearing goes through its delete intent, delivered as a service start. app.server stands for the
 * server side, adding items, removing the card and opening tabs directly.
 */
package com.squareup.tab;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.squareup.Authenticator;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.cardcase.ui.PaymentDetailActivity;
import com.squareup.cardcase.ui.PickTabActivity;
import com.squareup.server.SimpleResponse;
import com.squareup.server.cardcase.OpenTabResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.user.Account;

import java.time.Duration;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications of monitored tabs, where a tap on them leads, and the open-tab sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // receipt rows size their text by measuring it
public class TabNotificationsTest {
  private static final String EMAIL = "pat@example.com";
  /**
   * Merchant ids, matched against the User id of each merchant list row.
   */
  private static final String BLUE_DOOR = "101";
  private static final String GOLDEN_CRUST = "102";

  @Rule public final App app = new App();
  /**
   * JUnit makes a new test object for each test, so every test has its own Host and services.
   */
  private final Host host = new Host();

  @Test public void openTabIsShownOngoingAndATapLeadsToTheMerchant() throws Exception {
    host.checkIn(host.signIn(app, EMAIL), BLUE_DOOR);
    Notification ongoing = host.awaitOngoing("Tab Open");
    assertEquals("You have a tab open at Blue Door Coffee.", Host.text(ongoing));

    Activity merchant = Host.tap(ongoing);
    assertTrue(merchant instanceof MerchantDetailActivity);
    // A tap on a single open tab opens the merchant screen with CANCEL_MODE as its show style.
    assertEquals(MerchantDetailActivity.ShowStyle.CANCEL_MODE,
        merchant.getIntent().getSerializableExtra(MerchantDetailActivity.EXTRA_SHOW_STYLE));
  }

  @Test public void severalOpenTabsShareOneNotificationThatLeadsToPickingOne() throws Exception {
    Activity home = host.signIn(app, EMAIL);
    host.checkIn(home, BLUE_DOOR);
    host.awaitOngoing("Tab Open");
    App.locate(37.7648, -122.4219); // at the bakery
    // The second check-in comes from the same home screen and joins the first tab.
    host.checkIn(home, GOLDEN_CRUST);
    // Same foreground id as before; only the title and text change, which is what awaitOngoing
    // waits for.
    Notification joined = host.awaitOngoing("2 tabs open");
    String text = Host.text(joined);
    // The order of the two names is not fixed, so either is accepted.
    assertTrue(text, text.equals("Blue Door Coffee and Golden Crust Bakery")
        || text.equals("Golden Crust Bakery and Blue Door Coffee"));

    assertTrue(Host.tap(joined) instanceof PickTabActivity);
  }

  @Test public void paidTabNotifiesOnceLeadsToItsReceiptAndClearingForgetsIt() throws Exception {
    Activity detail = host.checkIn(host.signIn(app, EMAIL), BLUE_DOOR);
    // The only tab after one check-in, so index 0.
    String id = App.get(TabMonitors.class).getOpenTabs().get(0).getId();
    app.server.addItem(id, "Latte", 450, 1);
    // Ten seconds of clock let the monitor's next poll see the item, and the title becomes Tab
    // Running.
    Host.pass(Duration.ofSeconds(10));
    host.awaitOngoing("Tab Running");
    // Ending a tab that has items starts its receipt screen, which awaitStarted waits for.
    detail.findViewById(R.id.cancel_check_in).performClick();
    Host.awaitStarted(detail);
    // Pausing the merchant screen moves polls to the slower rate, but the poll already pending
    // still falls within the next ten seconds.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
    Host.pass(Duration.ofSeconds(10));
    Notification paid = awaitNotification(id, "Paid $4.88");
    assertEquals("Your tab at Blue Door Coffee was closed for $4.88.", Host.text(paid));
    // The tab is paid but still processing, so the monitor keeps it after notifying.
    assertTrue(App.get(TabMonitors.class).getTab(id).isProcessing());

    // Its receipt follows the processing tab every two seconds.
    final Activity receipt = Host.tap(paid);
    assertTrue(receipt instanceof PaymentDetailActivity);
    final ListView items = (ListView) receipt.findViewById(android.R.id.list);
    assertTrue(Host.texts(items).contains("Processing"));
    // Two seconds later the receipt's next poll finds the tab no longer processing.
    Host.pass(Duration.ofSeconds(2));
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return !Host.texts(items).contains("Processing");
      }
    });

    // The delete intent is a service start, and Host.start delivers it as clearing the
    // notification would.
    host.start(Host.saved(paid.deleteIntent));
    assertNull(App.get(TabMonitors.class).getTab(id));
    // Both the tab and its one-shot notification, looked up by tab id and id, are gone.
    assertNull(notifications().getNotification(id, R.id.tabservice_oneshot_notification));
  }

  @Test public void declinedTabNotifiesAProblem() throws Exception {
    Activity detail = host.checkIn(host.signIn(app, EMAIL), BLUE_DOOR);
    String id = App.get(TabMonitors.class).getOpenTabs().get(0).getId();
    app.server.addItem(id, "Latte", 450, 1);
    // The card is removed on another device before the tab is closed.
    String card = Account.forUser(App.get(Authenticator.class).getUser())
        .getActivePaymentSource().getId();
    final boolean[] removed = new boolean[1];
    // The card is removed with the app's own client, so the app itself never learns of it.
    App.get(TabService.class).removePaymentSource(card,
        new ErrorLoggingCallback<SimpleResponse>("test") {
          @Override public void call(SimpleResponse response) {
            removed[0] = true;
          }
        });
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return removed[0];
      }
    });
    // The next ten-second poll picks up the item, as in the paid case.
    Host.pass(Duration.ofSeconds(10));
    host.awaitOngoing("Tab Running");
    detail.findViewById(R.id.cancel_check_in).performClick();
    Host.awaitStarted(detail);
    Host.pass(Duration.ofSeconds(10));

    Notification problem = awaitNotification(id, "Tab Problem");
    assertEquals("There was a problem with your tab at Blue Door Coffee.", Host.text(problem));
    // A problem uses the error icon, unlike the paid notification.
    assertEquals(R.drawable.notification_square_error, problem.icon);
  }

  @Test public void openTabsTheServerKnowsAreMonitoredWithinAMinute() throws Exception {
    host.signIn(app, EMAIL);
    // A tab opened elsewhere, with the same account.
    final boolean[] opened = new boolean[1];
    App.get(TabService.class).openTab(BLUE_DOOR, false,
        new ErrorLoggingCallback<OpenTabResponse>("test") {
          @Override public void call(OpenTabResponse response) {
            opened[0] = true;
          }
        });
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return opened[0];
      }
    });
    // Opening on the server alone leaves the app's monitors empty until the open-tab sync runs.
    assertTrue(App.get(TabMonitors.class).getTabs().isEmpty());

    // One minute of clock is enough for the sync to pick up the tab and start monitoring it.
    Host.pass(Duration.ofMinutes(1));
    Notification ongoing = host.awaitOngoing("Tab Open");
    assertEquals("You have a tab open at Blue Door Coffee.", Host.text(ongoing));
  }

  /** Waits for the one-shot notification of the tab, tagged with its id. */
  private Notification awaitNotification(final String tabId, final String title)
      throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Pending service starts are delivered on each poll so that the service can act on them
        // and post.
        host.deliverStarts();
        Notification n =
            notifications().getNotification(tabId, R.id.tabservice_oneshot_notification);
        return n != null && title.equals(Host.title(n));
      }
    });
    // Read again after the wait with the same tag and id.
    return notifications().getNotification(tabId, R.id.tabservice_oneshot_notification);
  }

  private static org.robolectric.shadows.ShadowNotificationManager notifications() {
    // The application's NotificationManager shadow keeps everything posted, keyed by tag and id.
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE));
  }

}
