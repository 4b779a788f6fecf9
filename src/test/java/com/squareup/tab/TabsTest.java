/*
 * Exercises a tab's life at one merchant through Host and the fake server: check-in and cancel,
 * failures while the server is stopped, closing with items into a receipt, the distance limit, the
 * account gate and the poll rates. Each test signs in, opens the merchant from pay home's list and
 * presses its buttons. It then waits on TabMonitors, toasts or views while Host.pass moves the
 * looper clock. awaitMonitoredTab and awaitNotMonitored deliver queued service starts on every
 * poll, because check-in and cancel reach the tab service only through those starts.
 */
package com.squareup.tab;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.PaymentDetailActivity;
import com.squareup.cardcase.ui.account.EditAccountActivity;
import com.squareup.server.cardcase.Tab;

import java.time.Duration;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening and ending a tab at a merchant, and the rules (range, readiness, poll rates). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // receipt rows size their text by measuring it
public class TabsTest {
  private static final String EMAIL = "pat@example.com";
  private static final String BLUE_DOOR = "101";
  /**
   * Merchant position that the range test measures distances from.
   */
  private static final double BLUE_DOOR_LAT = 37.7690;
  private static final double BLUE_DOOR_LNG = -122.4222;
  /**
   * Rough meters in one degree of latitude, used to turn meters into a latitude offset.
   */
  private static final double METERS_PER_DEGREE = 111000;

  @Rule public final App app = new App();
  private final Host host = new Host();

  @Test public void checkInThenCancelEndsTheTabCancelled() throws Exception {
    Activity detail = Host.tapMerchant(host.signIn(app, EMAIL), BLUE_DOOR);
    detail.findViewById(R.id.check_in).performClick();
    final Tab tab = awaitMonitoredTab();
    assertTrue(tab.isOpen());
    // user_section shows while a tab is open and merchant_section while none is, as this test and
    // the offline one contrast.
    assertEquals(View.VISIBLE, detail.findViewById(R.id.user_section).getVisibility());
    Button cancel = (Button) detail.findViewById(R.id.cancel_check_in);
    assertEquals("Cancel", cancel.getText().toString());

    cancel.performClick();
    awaitNotMonitored();
    // Asked of the server directly, so the canceled state comes from the server rather than the
    // app's copy.
    assertTrue(Host.fetch(tab.getId()).isCanceled());
    assertEquals(View.VISIBLE, detail.findViewById(R.id.merchant_section).getVisibility());
  }

  /** Offline, a check-in or a cancel says that it failed and shows its button again. */
  @Test public void offlineCheckInAndCancelSayThatTheyFailed() throws Exception {
    Activity detail = Host.tapMerchant(host.signIn(app, EMAIL), BLUE_DOOR);
    // With the server stopped, the open-tab request fails and the screen must stay on its check-in
    // section.
    app.server.stop();
    detail.findViewById(R.id.check_in).performClick();
    awaitToast("Unable to open a tab. Please try again.");
    assertEquals(View.VISIBLE, detail.findViewById(R.id.merchant_section).getVisibility());

    // Started again for a real check-in, then stopped before the cancel.
    app.server.start();
    detail.findViewById(R.id.check_in).performClick();
    awaitMonitoredTab();
    app.server.stop();
    detail.findViewById(R.id.cancel_check_in).performClick();
    awaitToast("Unable to cancel your tab. Please try again.");
    // A failed cancel leaves the open-tab section showing.
    assertEquals(View.VISIBLE, detail.findViewById(R.id.user_section).getVisibility());
  }

  @Test public void tabWithItemsClosesAsPaymentWithItsReceipt() throws Exception {
    // Checks in with the row's own button instead of the merchant screen's; the screen it starts
    // is the merchant's.
    Activity detail = Host.tapRowButton(host.signIn(app, EMAIL), BLUE_DOOR, R.id.checkin_button);
    final Tab tab = awaitMonitoredTab();
    // Two items at 450 each; the total shown below comes from the server's reply.
    app.server.addItem(tab.getId(), "Latte", 450, 2);
    // The ten-second poll brings the items in, and the View Tab button appears.
    Host.pass(Duration.ofSeconds(10));
    final Button viewTab = (Button) detail.findViewById(R.id.view_open_tab_button);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return viewTab.getVisibility() == View.VISIBLE;
      }
    });
    assertEquals("View Tab ($9.77)", viewTab.getText().toString());

    detail.findViewById(R.id.cancel_check_in).performClick();
    // Ending a tab that has items starts its receipt screen.
    final Activity receipt = Host.awaitStarted(detail);
    assertTrue(receipt instanceof PaymentDetailActivity);
    final ListView items = (ListView) receipt.findViewById(android.R.id.list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Both the item and the total are waited for, because the receipt list fills after it
        // loads.
        return Host.texts(items).contains("Latte") && Host.texts(items).contains("$9.77");
      }
    });
  }

  @Test public void checkInNeedsToBeInRange() throws Exception {
    // 175 m widened by the merchant's 20 m uncertainty and the device's 20 m accuracy: 215 m.
    Activity home = host.signIn(app, EMAIL);
    // 205 m north is 205 / 111000, about 0.00185 degrees, which lies inside the 215 m limit, so
    // check-in is enabled.
    App.locate(BLUE_DOOR_LAT + 205 / METERS_PER_DEGREE, BLUE_DOOR_LNG);
    // Opening the merchant screen again reads the new location.
    Button checkIn = (Button) Host.tapMerchant(home, BLUE_DOOR).findViewById(R.id.check_in);
    assertTrue(checkIn.isEnabled());
    assertEquals("Check In", checkIn.getText().toString());

    // 225 m is past the 215 m limit, so the button is disabled and shows the distance instead.
    App.locate(BLUE_DOOR_LAT + 225 / METERS_PER_DEGREE, BLUE_DOOR_LNG);
    checkIn = (Button) Host.tapMerchant(home, BLUE_DOOR).findViewById(R.id.check_in);
    assertFalse(checkIn.isEnabled());
    // 225 m is about 0.14 mi, shown as 0.1 mi.
    assertEquals("0.1 mi", checkIn.getText().toString());
  }

  @Test public void checkInWithoutPhotoOrCardAsksToEnableTabsFirst() throws Exception {
    // Created with false where the other tests' sign-in passes true; the test expects this account
    // to be sent to enable tabs.
    app.server.addCustomer(EMAIL, "password1", "Pat Buyer", false);
    // At the merchant, so distance never disables the check-in.
    App.locate(BLUE_DOOR_LAT, BLUE_DOOR_LNG);
    // Logs in through the screens and waits for the screen the login starts.
    Host.awaitStarted(App.logIn(EMAIL));

    Activity detail = Host.tapMerchant(App.follow(App.launch()), BLUE_DOOR);
    detail.findViewById(R.id.check_in).performClick();
    Intent next = shadowOf(detail).getNextStartedActivity();
    assertEquals(EditAccountActivity.class.getName(), next.getComponent().getClassName());
    // The flow extra names the strict enable-tabs flow.
    assertEquals("ENABLE_TABS_STRICT", String.valueOf(next.getSerializableExtra("flow")));
    // Settling gives any open-tab request time to reach the server before checking that it has
    // none.
    App.settle(500);
    assertNull(app.server.openTabId(EMAIL, BLUE_DOOR));
  }

  @Test public void pollsEveryTenSecondsOnTheMerchantScreenAndEveryMinuteElsewhere()
      throws Exception {
    Activity detail = Host.tapMerchant(host.signIn(app, EMAIL), BLUE_DOOR);
    detail.findViewById(R.id.check_in).performClick();
    String id = awaitMonitoredTab().getId();
    app.server.addItem(id, "Latte", 450, 1);
    // While the merchant screen is showing, the first item appears only at the tenth second.
    awaitItemsAfter(id, 10, 1);

    // Leaving the merchant screen leaves the service's own rate, once the pending poll is done.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
    app.server.addItem(id, "Scone", 325, 1);
    // The poll already scheduled at the fast rate still runs ten seconds later.
    awaitItemsAfter(id, 10, 2);
    app.server.addItem(id, "Tea", 300, 1);
    // After that poll, polls come once a minute.
    awaitItemsAfter(id, 60, 3);
  }

  /** Lets all but the last second pass without the items showing, then the last second. */
  private void awaitItemsAfter(final String tabId, int seconds, final int items) throws Exception {
    final TabMonitors monitors = App.get(TabMonitors.class);
    // Example: seconds 10 and items 1 mean that after 9 s and a 300 ms settle the tab still has 0
    // items, then one more second must bring exactly 1; each call counts from the poll at the end
    // of the previous one.
    Host.pass(Duration.ofSeconds(seconds - 1));
    // Lets work started by the early pass finish, so a poll that came too soon would already show.
    App.settle(300);
    assertEquals(items - 1, monitors.getTab(tabId).getItemizations().size());
    Host.pass(Duration.ofSeconds(1));
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return monitors.getTab(tabId).getItemizations().size() == items;
      }
    });
  }

  private static void awaitToast(final String text) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Only the latest toast is compared.
        return text.equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  private Tab awaitMonitoredTab() throws Exception {
    final TabMonitors monitors = App.get(TabMonitors.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        host.deliverStarts();
        // Requires exactly one open tab, which get(0) then returns.
        return monitors.getOpenTabs().size() == 1;
      }
    });
    return monitors.getOpenTabs().get(0);
  }

  private void awaitNotMonitored() throws Exception {
    final TabMonitors monitors = App.get(TabMonitors.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        host.deliverStarts();
        // getTabs rather than getOpenTabs, so any tab still monitored, in any state, keeps this
        // waiting.
        return monitors.getTabs().isEmpty();
      }
    });
  }
}
