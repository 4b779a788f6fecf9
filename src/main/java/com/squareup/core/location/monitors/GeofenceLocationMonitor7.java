/*
 * Delivers single fixes as broadcasts limited to this app's package. Unless forced,
 * requestLocationBroadcast first tries the best cached fix. Otherwise it asks the network provider
 * for immediate updates and starts two timers: one that adds gps after 6 seconds and one that
 * stops everything after 45. Because the monitor is single-shot, the first accurate fix cancels
 * both timers and all updates before notifyLocationChanged broadcasts it with the force flag,
 * which is then cleared. Passive updates follow a separate path to a PendingIntent broadcast.
 */
package com.squareup.core.location.monitors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;

import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.providers.GpsProvider;
import com.squareup.core.location.providers.SimpleLocationProvider;

public class GeofenceLocationMonitor7 extends BaseLocationMonitor implements GeofenceLocationMonitor {
  private static final String LOG_PREFIX = "GFM ";
  private static final int LOCATION_TIMEOUT = 45000;   // 45 seconds to receive location from various providers
  private static final int PASSIVE_REQUEST_TIME_INTERVAL = 60000;   // 1 minute (minimum)
  private static final int GPS_DELAY = 6000;   // 6 seconds before falling back to gps

  // Passive capabilities
  private WifiManager wifiManager;

  // Timers
  private CountDownTimer gpsRunner;
  /**
   * Ends a live request 45 seconds after it starts unless an accurate fix has ended it first.
   */
  private CountDownTimer locationRequestKiller;

  // State
  private boolean force;

  public GeofenceLocationMonitor7(Context context, WifiManager wifiManager,
                                  LocationManager locationManager, LocationComparer locationComparer) {
    // The base class gets a gps wrapper and plain wrappers for the network and passive
    // LocationManager providers.
    super(context, new GpsProvider(locationManager),
        new SimpleLocationProvider(locationManager, LocationManager.NETWORK_PROVIDER),
        new SimpleLocationProvider(locationManager, LocationManager.PASSIVE_PROVIDER),
        locationManager, locationComparer);
    this.wifiManager = wifiManager;
    // Both timers are built once and reused by every request.
    buildCountdownTimers();
  }

  private void buildCountdownTimers() {
    // A tick interval of Long.MAX_VALUE leaves onTick unused, so the timer acts as a plain
    // 6-second delay.
    gpsRunner = new CountDownTimer(GPS_DELAY, Long.MAX_VALUE) {
      @Override public void onTick(long l) {
      }

      @Override public void onFinish() {
        log("Network wasn't accurate or timely enough, request from gps");
        // Gps is asked for updates with zero interval and distance; the single-shot rule still
        // stops it at the first accurate fix.
        gpsProvider.requestLocationUpdate(internalListener, 0, 0.0f);
      }
    };

    locationRequestKiller = new CountDownTimer(LOCATION_TIMEOUT, Long.MAX_VALUE) {
      @Override public void onTick(long l) {
      }

      @Override public void onFinish() {
        log("Location updates took too long, stopping all of them");
        // removeUpdates is overridden here, so this call also cancels both timers.
        removeUpdates();
      }
    };
  }

  /// MARK - GeofenceLocationMonitor
  @Override public void requestLocationBroadcast(long maxAge, boolean force) {
    // Only this line ever sets force to true. A forced request that yields no fix leaves it set
    // for the next broadcast.
    if (force) {
      this.force = force;
    }

    if (!force) {  // shortcuts
      Location lastLocation = getBestLastKnownLocation();
      // A cached fix within maxAge is broadcast at once, and no live request follows.
      if (checkAndRunLocation(lastLocation, maxAge)) {
        return;
      }
      log("Last known location wasn't good enough");
    }
    requestLocationUpdates();
  }

  @Override public void requestPassiveUpdates() {
    // Passive fixes go to a PendingIntent broadcast, not the internal listener, at most every
    // 60000 ms and 100 meters.
    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, PASSIVE_REQUEST_TIME_INTERVAL,
        PASSIVE_RECEVIER_DISTANCE_DELTA, buildPassiveIntent());
    // 60000 / 60000.0 gives 1, so the log reads "every 1 minutes and 100m".
    log("Requested passive location updates every %.0f minutes and %.0fm",
        PASSIVE_REQUEST_TIME_INTERVAL / 60000.0, PASSIVE_RECEVIER_DISTANCE_DELTA);
  }

  @Override public void stopPassiveUpdates() {
    // A PendingIntent rebuilt from an equal intent with the same request code matches the
    // registered one, so this call unregisters it.
    locationManager.removeUpdates(buildPassiveIntent());
  }

  @Override
  public boolean isWifiEnabled() {
    return wifiManager.isWifiEnabled();
  }

  /// MARK - BaseLocationMonitor
  @Override protected long getMinTime() {
    return 0;
  }

  @Override protected boolean isSingleShot() {
    return true;
  }

  @Override protected String getLogPrefix() {
    return LOG_PREFIX;
  }

  @Override public void onLocationProviderStatusChanged() {
    // Purposely blank
  }

  @Override protected void requestLocationUpdates() {
    // All three must be on; otherwise nothing is requested, no timer starts and no broadcast
    // follows.
    if (isGpsEnabled() && isNetworkEnabled() && wifiManager.isWifiEnabled()) {
      log("Requesting network location updates now, gps shortly");
      networkProvider.requestLocationUpdate(internalListener, 0, 0.0f);
      // these will get canceled if the network provider receives an update
      gpsRunner.start();
      // The 45-second limit counts from the same moment as the 6-second gps delay.
      locationRequestKiller.start();
    }else {
      log("Last Known Location wasn't accurate enough, and wifi or providers are disabled");
    }
  }

  /*
   * Sends a broadcast to com.squareup.location.CHANGED with the location
   * bundled into an extra
   */
  @Override protected void notifyLocationChanged(Location location) {
    Intent intent = new Intent(GeofenceLocationMonitor.INTENT_LOCATION_CHANGED);
    intent.setPackage(context.getPackageName());
    intent.putExtra("location", location);
    // Tells receivers whether this fix answers a forced request.
    intent.putExtra("force", force);
    context.sendBroadcast(intent);
    // Cleared after each broadcast, so later unforced broadcasts carry false.
    force = false;
  }

  @Override protected void removeUpdates() {
    // Timers are canceled first so a pending gps start or timeout cannot fire after updates stop.
    gpsRunner.cancel();
    locationRequestKiller.cancel();
    super.removeUpdates();
  }

  private PendingIntent buildPassiveIntent() {
    Intent passiveServiceIntent = new Intent(GeofenceLocationMonitor.INTENT_PASSIVE_LOCATION_CHANGE);
    passiveServiceIntent.setPackage(context.getPackageName());
    // Request code 0 with the same intent yields the matching PendingIntent on every call, which
    // stopPassiveUpdates relies on.
    return PendingIntent.getBroadcast(context, 0, passiveServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
