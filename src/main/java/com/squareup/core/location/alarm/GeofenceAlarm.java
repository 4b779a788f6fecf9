package com.squareup.core.location.alarm;

import static java.lang.Math.min;
import static java.util.concurrent.TimeUnit.MINUTES;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;

import com.squareup.core.location.GeoLogger;
import com.squareup.core.location.GeoVector;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.geofences.Geofences;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;

/**
 * Manage an {@link android.app.AlarmManager} that sends broadcasts to find location. Dynamically
 * adjusts it's interval based on some practical cases. Not exact at all,
 * but it will get you in the neighborhood.
 *
 */
public class GeofenceAlarm {

  //------------------------------------------------------------------------------------
  //                                                                   Static
  //------------------------------------------------------------------------------------
  static final long DELAY_CLOSE = MINUTES.toMillis(1);
  static final long THREE_MINUTES = MINUTES.toMillis(3);
  static final long FOUR_MINUTES = MINUTES.toMillis(4);
  static final long FIVE_MINUTES = MINUTES.toMillis(5);
  static final long EIGHT_MINUTES = MINUTES.toMillis(8);
  static final long TWELVE_MINUTES = MINUTES.toMillis(12);
  static final long TWENTY_MINUTES = MINUTES.toMillis(20);
  static final long DELAY_MAX = MINUTES.toMillis(30);
  static final double CLOSE = 300;
  /**
   * Distances are in meters; the mile is rounded to 1620, so these bands are approximate.
   */
  static final double QUARTER_MILE = 405;
  static final double HALF_MILE = 810;
  static final double MILE = 1620;
  static final double FIVE_MILES = 5 * MILE;
  static final double TEN_MILES = 10 * MILE;
  static final double THIRTY_MILES = 30 * MILE;

  //------------------------------------------------------------------------------------
  //                                                                   Data
  //------------------------------------------------------------------------------------

  Context context;
  WifiManager wifiManager;
  AlarmManager alarmService;
  GeofenceLocationMonitor locationMonitor;
  Geofences geofences;

  public GeofenceAlarm(
      Context context,
      WifiManager wifiManager,
      AlarmManager alarmService,
      GeofenceLocationMonitor locationMonitor,
      Geofences geofences) {

    this.context = context;
    this.wifiManager = wifiManager;
    this.alarmService = alarmService;
    this.locationMonitor = locationMonitor;
    this.geofences = geofences;
  }

  /**
   * waitTime is in milliseconds; the first fire comes after waitTime, then every five minutes.
   */
  public void forceStart(int waitTime) {
    if (geofences.isEmpty()) {
      GeoLogger.log("User doesn't have any geofences (forceStart). Stopping alarm.");
      locationMonitor.stopPassiveUpdates();
      stopAlarm();
    } else {
      GeoLogger.log("Force starting alarm in %.0fsec w/ 5min delay", waitTime / 1000.0);
      printStatus();
      sendAlarm(getNow() + waitTime, FIVE_MINUTES, true);
      // Passive updates are requested after the alarm is set, whatever state they were in.
      locationMonitor.requestPassiveUpdates(); // just in case
    }
  }

  public void updateAlarm(Location lastKnownLocation) {
    if (geofences.isEmpty()) {
      GeoLogger.log("User doesn't have any geofences. Stopping alarm.");
      locationMonitor.stopPassiveUpdates();
      stopAlarm();
      return;
    }

    printStatus();

    // If any location services are off, then make sure monitors are registered and
    // make sure alarm is stopped
    boolean hardwareReady = wifiManager.isWifiEnabled()
        && locationMonitor.isNetworkEnabled()
        && locationMonitor.isGpsEnabled();

    // Without wifi, network and GPS all on, the active alarm is cancelled and only passive updates
    // remain.
    if (!hardwareReady) {
      GeoLogger.log("Active location services are down. Pushing back active, requesting passive");
      locationMonitor.requestPassiveUpdates();
      stopAlarm();
      return;
    }

    // Ok, determining next location alarm.
    // Find the closest shop and select an alarm interval.
    float closestShopDistance = Float.MAX_VALUE;
    // Starts at the 30-minute cap; each geofence can only lower it.
    long minAlarmInterval = DELAY_MAX; // default to the max delay...we'll fall through it
    for (GeofenceItem item : geofences.getGeofences()) {
      GeoVector vector = item.getGeoVector(lastKnownLocation);
      double distance = vector.getMeters();
      closestShopDistance = (float) min(closestShopDistance, distance);

      // if the user has a custom refresh rate, use it
      long customIntervalDelay = item.getCustomRefreshRate();
      // A positive custom rate replaces the distance bands for that geofence, even if it exceeds
      // the band it would get.
      if (customIntervalDelay > 0) {
        minAlarmInterval = min(minAlarmInterval, customIntervalDelay);
        continue;
      }

      // user has not provided a custom refresh rate, fallback to internal
      if (distance < CLOSE) {
        // walking/drive-thru apex or really close to shop
        minAlarmInterval = min(minAlarmInterval, DELAY_CLOSE);
        // Nothing is shorter than one minute among the bands, so the loop stops early; later
        // custom rates below a minute are then skipped.
        break;
      } else if (distance < QUARTER_MILE) {
        // window shopping distance
        minAlarmInterval = min(minAlarmInterval, THREE_MINUTES);
      } else if (distance < HALF_MILE) {
        // walking distance - more than a tad slow to turn on
        minAlarmInterval = min(minAlarmInterval, FOUR_MINUTES);
      } else if (distance < MILE) {
        // within walking/driving distance - go with a medium turn-on
        minAlarmInterval = min(minAlarmInterval, FIVE_MINUTES);
      } else if (distance < FIVE_MILES) {
        // within driving distance - most users need medium on time to walk from car
        minAlarmInterval = min(minAlarmInterval, EIGHT_MINUTES);
      } else if (distance < TEN_MILES) {
        // within commuting distance - turn on a little slower
        minAlarmInterval = min(minAlarmInterval, TWELVE_MINUTES);
      } else if (distance < THIRTY_MILES) {
        // not really close, but big savings in conservation
        minAlarmInterval = min(minAlarmInterval, TWENTY_MINUTES);
      } else {
        // not close at all, just save me...
        minAlarmInterval = min(minAlarmInterval, DELAY_MAX);
      }
    }

    GeoLogger.log("GeofenceAlarm determined %.1fmin delay", minAlarmInterval / 60000.0);
    sendAlarm(minAlarmInterval);
    // register a passive updates - low cost way to get location
    locationMonitor.requestPassiveUpdates();
  } // updateAlarm

  private void printStatus() {
    String wifi = wifiManager.isWifiEnabled() ? "up" : "down";
    String network = locationMonitor.isNetworkEnabled() ? "up" : "down";
    String gps = locationMonitor.isGpsEnabled() ? "up" : "down";
    GeoLogger.log("Wifi is %s, network is %s, gps is %s", wifi, network, gps);
  }

  public void stopAlarm() {
    GeoLogger.log("Stopping GeofenceAlarm intents");
    // Cancel matches by the intent's action and request code, not extras, so any interval works
    // for building it.
    alarmService.cancel(buildPendingIntent(0, false));
  }

  protected void sendAlarm(long alarmInterval) {
    sendAlarm(getNow() + alarmInterval, alarmInterval, false);
  }

  protected void sendAlarm(long alarmTime, long alarmInterval, boolean force) {
    GeoLogger.log("GeofenceAlarm Setting alarm w/ %.1fmin delay", alarmInterval / 60000.0);
    // RTC_WAKEUP wakes the device; the first fire is at alarmTime, then every alarmInterval.
    alarmService.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, alarmInterval, buildPendingIntent(alarmInterval, force));
  }

  protected long getNow() {
    return System.currentTimeMillis();
  }

  protected PendingIntent buildPendingIntent(long alarmInterval, boolean force) {
    // Pick a "max age" of the returned Location: half the alarm interval seems good...
    // cap it at a minute since we really don't want big delays
    long maxAge = Math.min(alarmInterval / 2, MINUTES.toMillis(1));
    // cast an alarm to find the device's location
    Intent alarmIntent = new Intent(GeofenceAlarmService.INTENT_ACTION)
        .putExtra("max_age", maxAge)
        .putExtra("force", force);
    // FLAG_UPDATE_CURRENT replaces extras on the single shared intent, so only the latest max_age
    // and force apply.
    return PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

}
