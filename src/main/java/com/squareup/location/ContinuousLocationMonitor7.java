/*
 * Keeps a continuous stream of location updates from GPS, network and passive providers and
 * forwards them to a single listener, with screens that need location starting and pausing it.
 * start() counts calls in starts and requests updates only when not already running. pause()
 * schedules a check on the main thread GRACE_PERIOD later and stops updates only if no start()
 * arrived in between. The running flag is set by forceStart and cleared in removeUpdates, and
 * setInterval uses it to re-request updates with the new interval.
 */
package com.squareup.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.inject.Singleton;
import com.squareup.Application;
import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.monitors.BaseLocationMonitor;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.core.location.monitors.LocationInterval;
import com.squareup.core.location.providers.GpsProvider;
import com.squareup.core.location.providers.SimpleLocationProvider;

import retrofit.core.MainThread;

@Singleton
public class ContinuousLocationMonitor7 extends BaseLocationMonitor
    implements ContinuousLocationMonitor {
  private static final String LOG_PREFIX = "CLM ";

  private static final long GRACE_PERIOD = 5000L;

  private final MainThread mainThread;

  private Listener listener;

  /**
   * Grows on every start() and never resets; pause compares it to spot a later start, not to count
   * active callers.
   */
  private int starts = 0;
  private boolean running = false;

  private LocationInterval locationInterval;

  public ContinuousLocationMonitor7(@Application Context context,
      LocationManager locationManager, MainThread mainThread,
      LocationComparer locationComparer) {
    super(context, new GpsProvider(locationManager),
        new SimpleLocationProvider(locationManager, LocationManager.NETWORK_PROVIDER),
        new SimpleLocationProvider(locationManager, LocationManager.PASSIVE_PROVIDER),
        locationManager,
        locationComparer);

    this.mainThread = mainThread;

    locationInterval = LocationInterval.STANDARD;
  }

  // --------------------------------------------------------------------------
  // Setters
  // --------------------------------------------------------------------------

  @Override public void setListener(Listener listener) {
    this.listener = listener;

    // A null listener just clears it, and later notifications are dropped by the null checks
    // below.
    if (listener != null) {
      // Deliver our best last known location so as to have
      // something to display until we receive a location update.
      Location location = getBestLastKnownLocation();
      if (location != null) {
        listener.onLocationChanged(location);
      }
    }
  }

  @Override public void setInterval(LocationInterval interval) {
    // Setting the same interval does nothing; the null check runs only on a change, and the field
    // starts as STANDARD, so it never holds null.
    if (locationInterval != interval) {
      if (interval == null) throw new NullPointerException("interval");
      log("changing location interval to %d", interval.interval());
      locationInterval = interval;

      // Re-requests updates so the new interval applies; when stopped, the next start() picks it
      // up through getMinTime.
      if (running) {
        forceStart();
      }
    }
  }

  // --------------------------------------------------------------------------
  // Public API
  // --------------------------------------------------------------------------

  @Override public void start() {
    starts++;

    // A repeat start() while running only bumps starts, which is enough to cancel a pending stop
    // from pause().
    if (!running) {
      forceStart();
    }
  }

  private void forceStart() {
    requestLocationUpdates();
    running = true;
  }

  @Override public void pause() {
    // If no activity calls start() within the grace period, we'll stop location updates.
    if (running) {
      // Example: starts is 3 at pause; a start() within 5000 ms makes it 4, so the delayed check
      // sees 4 != 3 and keeps updates running.
      final int startsWhenPaused = starts;
      mainThread.executeDelayed(new Runnable() {
            @Override public void run() {
              if (starts == startsWhenPaused) {
                log("activity that requires location is no longer visible, killing updates.");
                removeUpdates();
              }
            }
          }, GRACE_PERIOD);
    }
  }

  // --------------------------------------------------------------------------
  // BaseLocationMonitor
  // --------------------------------------------------------------------------

  @Override protected long getMinTime() {
    return locationInterval.interval();
  }

  @Override protected boolean isSingleShot() {
    return false;
  }

  @Override protected void removeUpdates() {
    super.removeUpdates();
    // Clearing running here lets the next start() request updates again after pause has stopped
    // them.
    running = false;
  }

  @Override protected void notifyLocationChanged(Location currentLocation) {
    if (listener != null) {
      listener.onLocationChanged(currentLocation);
    }
  }

  @Override public void onLocationProviderStatusChanged() {
    if (listener != null) {
      listener.onLocationProviderStatusChanged();
    }
  }

  @Override protected String getLogPrefix() {
    return LOG_PREFIX;
  }
}
