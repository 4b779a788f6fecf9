/*
 * Exercises auto check-in end to end, along with the rules beneath it. It covers the detail
 * screen's switch, the flag on the server's card, the fences kept by CardsGeofences, the
 * GeofenceAlarm, and the tabs that open and close as the device moves. Location is faked through
 * the LocationManager shadow, with every fix 20 m accurate and placed due north of the shop.
 * Polling waits call host.deliverStarts() so background work moves along, and alarms are read back
 * from the AlarmManager shadow. The rule tests call GeofenceUpdateHandler and GeofenceAlarm
 * directly with made-up fixes.
 */
package com.squareup.tab;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.geofences.CardsGeofences;
import com.squareup.cardcase.ui.account.PayerAccountActivity;
import com.squareup.core.location.alarm.GeofenceAlarm;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.geofences.GeofenceUpdateHandler;
import com.squareup.server.LatLong;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.MerchantCardsResponse;
import com.squareup.server.cardcase.TabService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto check-in by geofence, in the background, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AutoTabTest {
  private static final String EMAIL = "pat@example.com";
  private static final String BLUE_DOOR = "101";
  /**
   * These are the shop's coordinates; at and place move north from here by changing only the
   * latitude.
   */
  private static final double LAT = 37.7690;
  private static final double LNG = -122.4222;
  /**
   * Meters in one degree of latitude, used to turn a distance north into a latitude offset: 20 m
   * is 20 / 111000, about 0.00018 degrees.
   */
  private static final double METERS_PER_DEGREE = 111000;

  @Rule public final App app = new App();
  private final Host host = new Host();

  @Test public void autoTabOpensOnArrivingAndClosesOnLeaving() throws Exception {
    Activity detail = Host.tapMerchant(host.signIn(app, EMAIL), BLUE_DOOR);
    detail.findViewById(R.id.auto_checkin_switch).performClick();
    assertEquals("Auto Check-In",
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    // Each poll delivers pending service starts and then asks the server, so the wait ends only
    // once the card there is flagged as a geofence.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() throws Exception {
        host.deliverStarts();
        MerchantCard card = serverCard(BLUE_DOOR);
        return card != null && card.isGeofence();
      }
    });
    assertTrue(App.get(CardsGeofences.class).isEnabled(BLUE_DOOR));

    // The alarm goes off at once and finds the device at the shop.
    host.start(Host.saved(alarms().getScheduledAlarms().get(0).operation));
    // A fix 20 m north of the shop is enough to open a tab, which is announced by a toast.
    place(LAT + 20 / METERS_PER_DEGREE, LNG);
    awaitToast("Opened a tab at Blue Door Coffee");
    assertTrue(App.get(TabMonitors.class).getOpenTabForMerchant(BLUE_DOOR).isOpen());

    // Some minutes later the device is 600 m away.
    Host.pass(Duration.ofMinutes(3));
    // At 600 m the app closes the tab. The server then has no open tab for this email and
    // merchant, and no fence stays active.
    place(LAT + 600 / METERS_PER_DEGREE, LNG);
    awaitToast("Closed your tab at Blue Door Coffee");
    assertNull(app.server.openTabId(EMAIL, BLUE_DOOR));
    assertTrue(App.get(CardsGeofences.class).getActiveGeofences().isEmpty());

    // Turned off again: the server forgets the flag, the fence goes and the alarm stops.
    detail.findViewById(R.id.auto_checkin_switch).performClick();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() throws Exception {
        host.deliverStarts();
        // serverCard is not null-checked here because the card was already found in the first
        // wait.
        return !serverCard(BLUE_DOOR).isGeofence();
      }
    });
    assertTrue(App.get(CardsGeofences.class).isEmpty());
    // With no fence left, no alarm stays scheduled.
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test public void autoSwitchAsksForWifiThenLocation() throws Exception {
    Activity home = host.signIn(app, EMAIL);
    wifi().setWifiEnabled(false);
    Activity detail = Host.tapMerchant(home, BLUE_DOOR);
    TextView help = (TextView) detail.findViewById(R.id.auto_checkin_help);
    // Wi-Fi is checked first: with it off, the switch is disabled and the help text leads to the
    // Wi-Fi settings.
    assertFalse(detail.findViewById(R.id.auto_checkin_switch).isEnabled());
    assertEquals("Turn on Wi-Fi to use Auto Check-In.", help.getText().toString());
    help.performClick();
    assertEquals(Settings.ACTION_WIFI_SETTINGS,
        shadowOf(detail).getNextStartedActivity().getAction());

    wifi().setWifiEnabled(true);
    shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // A new detail screen is opened after each setting change before it is checked.
    detail = Host.tapMerchant(home, BLUE_DOOR);
    help = (TextView) detail.findViewById(R.id.auto_checkin_help);
    assertFalse(detail.findViewById(R.id.auto_checkin_switch).isEnabled());
    // With Wi-Fi on and the GPS provider off, the switch stays disabled and the help leads to the
    // location source settings.
    assertEquals("Turn on all location services to use Auto Check-In.", help.getText().toString());
    help.performClick();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(detail).getNextStartedActivity().getAction());
  }

  @Test public void fencesEnterWithinTheirRadiusAndExitWellBeyondIt() throws Exception {
    User merchant = new User(BLUE_DOOR, "Blue Door Coffee", null, null, null,
        new LatLong(LAT, LNG), null, null, false);
    merchant.setLocationUncertainty(20);
    GeofenceItem card = CardsGeofences.create(merchant);
    CardsGeofences fences = App.get(CardsGeofences.class);
    fences.geofencesChanged(Collections.singletonList(card));
    GeofenceUpdateHandler handler = new GeofenceUpdateHandler(fences);

    // Fixes 20 m accurate: in at 100 + 20 m, out at 2.5 * 100 + 20 m.
    assertTrue(handler.getUpdates(at(125)).isEmpty());
    assertEquals(Arrays.asList(card), handler.getUpdates(at(115)).getEntered());
    fences.enteredGeofence(card);
    // Once the fence is marked entered, the same fix gives no second entry.
    assertTrue(handler.getUpdates(at(115)).isEmpty());
    assertTrue(handler.getUpdates(at(265)).isEmpty());
    // The exit edge lies between 265 and 275 m, so 265 m still counts as inside for a fence
    // already entered.
    assertEquals(Arrays.asList(card), handler.getUpdates(at(275)).getExited());

    // A tab opened by hand gets a wider fence: 175 m plus the shop's uncertainty.
    GeofenceItem tab = CardsGeofences.createTemporaryFence(merchant);
    fences.geofencesChanged(Collections.singletonList(tab));
    // Clearing the active fences makes the tab fence new again, so that its entry can be tested.
    fences.clearActiveGeofences();
    assertEquals(Arrays.asList(tab), handler.getUpdates(at(210)).getEntered());
    // At 220 m, with the tab fence still not marked entered, there is no entry, so its entry edge
    // lies between 210 and 220 m.
    assertTrue(handler.getUpdates(at(220)).isEmpty());
  }

  @Test public void alarmComesSoonerTheNearerTheShop() throws Exception {
    App.locate(LAT, LNG);
    App.get(CardsGeofences.class).geofencesChanged(Collections.singletonList(
        new GeofenceItem(BLUE_DOOR, "Blue Door Coffee", LAT, LNG, 100, 250)));
    GeofenceAlarm alarm = App.get(GeofenceAlarm.class);
    long[][] minutesAt = {{200, 1}, {600, 4}, {1200, 5}, {3000, 8}, {10000, 12}, {30000, 20},
        {100000, 30}};
    // Each row pairs a distance north in meters with the repeat interval, in minutes, that
    // updateAlarm must set. For example, at(600) gives 4 minutes and at(100000) gives 30.
    for (long[] m : minutesAt) {
      alarm.updateAlarm(at(m[0]));
      // onlyAlarm checks that each update leaves a single RTC_WAKEUP alarm in place rather than
      // adding another.
      assertEquals(m[0] + " m", Duration.ofMinutes(m[1]).toMillis(), onlyAlarm().interval);
    }

    wifi().setWifiEnabled(false);
    alarm.updateAlarm(at(200));
    // With Wi-Fi off, updateAlarm leaves no alarm at all, even 200 m from the shop.
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test public void bootAndConnectionRestartTheAlarmAndSignOutStopsIt() throws Exception {
    Activity detail = Host.tapMerchant(host.signIn(app, EMAIL), BLUE_DOOR);
    detail.findViewById(R.id.auto_checkin_switch).performClick();
    final CardsGeofences fences = App.get(CardsGeofences.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return fences.isEnabled(BLUE_DOOR);
      }
    });
    Context context = RuntimeEnvironment.getApplication();
    // The alarm is stopped first, so any alarm found below was set by a broadcast.
    App.get(GeofenceAlarm.class).stopAlarm();

    context.sendBroadcast(connectivity(false));
    App.settle(100);
    // A broadcast of lost connectivity schedules nothing.
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    context.sendBroadcast(connectivity(true));
    App.settle(100);
    // Regained connectivity sets the alarm again, at the five-minute interval.
    assertEquals(Duration.ofMinutes(5).toMillis(), onlyAlarm().interval);

    App.get(GeofenceAlarm.class).stopAlarm();
    // The fence is marked entered so the test can show that the boot broadcast clears active
    // fences as it restarts the alarm.
    fences.enteredGeofence(fences.getGeofence(BLUE_DOOR));
    context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    App.settle(100);
    assertEquals(Duration.ofMinutes(5).toMillis(), onlyAlarm().interval);
    assertTrue(fences.getActiveGeofences().isEmpty());

    // Signing out, as the account screen's confirmed "sign out" does.
    PayerAccountActivity account =
        Robolectric.buildActivity(PayerAccountActivity.class).setup().get();
    // finishSignOut alone, without the confirm dialog, is enough to clear the fences and the
    // alarm.
    account.finishSignOut();
    App.settle(100);
    assertTrue(fences.isEmpty());
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  /** Waits for the background work (services included) to show this toast. */
  private void awaitToast(final String text) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        host.deliverStarts();
        return text.equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  /** Puts the device at this place now, stamped with the device's clock, 20 m accurate. */
  private static void place(double latitude, double longitude) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(20);
    location.setTime(ShadowSystem.currentTimeMillis());
    // The fix is both set as the last known location and simulated as an update, so code that
    // reads either one sees it.
    shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    shadowOf(locations()).simulateLocation(location);
  }

  /** A 20 m accurate fix this many meters north of the shop. */
  private static Location at(double meters) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    // Only the latitude moves, so the fix lies due north; at(125) is LAT + 125 / 111000, about
    // 0.00113 degrees above the shop.
    location.setLatitude(LAT + meters / METERS_PER_DEGREE);
    location.setLongitude(LNG);
    location.setAccuracy(20);
    location.setTime(ShadowSystem.currentTimeMillis());
    return location;
  }

  private static Intent connectivity(boolean connected) {
    // Only the State argument follows connected; the detailed state, the Wi-Fi type and
    // availability are the same in both intents.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected
            ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
  }

  /** The server's card for the merchant, fetched with the app's own client. */
  private static MerchantCard serverCard(String merchantId) throws Exception {
    final List<MerchantCard> cards = new ArrayList<MerchantCard>();
    // A one-element array lets the callback report completion to the polling wait below.
    final boolean[] done = new boolean[1];
    App.get(TabService.class).getMerchantCards(
        new ErrorLoggingCallback<MerchantCardsResponse>("test") {
          @Override public void call(MerchantCardsResponse response) {
            cards.addAll(response.getMerchants());
            done[0] = true;
          }
        });
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return done[0];
      }
    });
    for (MerchantCard card : cards) {
      if (card.getMerchantId().equals(merchantId)) return card;
    }
    // Returns null when the server has no card for this merchant; the first wait in
    // autoTabOpensOnArrivingAndClosesOnLeaving allows for that.
    return null;
  }

  private static ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
    List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
    // The scheduled list is the failure message, so a wrong count shows every alarm.
    assertEquals(scheduled.toString(), 1, scheduled.size());
    assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
    return scheduled.get(0);
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ALARM_SERVICE));
  }

  private static WifiManager wifi() {
    return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
  }

  private static LocationManager locations() {
    return (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
  }
}
