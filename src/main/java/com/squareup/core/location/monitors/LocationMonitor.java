package com.squareup.core.location.monitors;

import android.location.Location;

/* LocationMonitors are additive in that you can monitor location with location
 * updates and then ask for a single location update when you think you have
 * entered a geofence
 */
public interface LocationMonitor {
  /**
   * True when network or GPS is enabled; either is enough.
   */
  boolean isEnabled();

  boolean isNetworkAvailable();

  boolean isNetworkEnabled();

  boolean isGpsAvailable();

  boolean isGpsEnabled();

  /**
   * Implementations may return null when no provider has a cached fix.
   */
  Location getBestLastKnownLocation();
}
