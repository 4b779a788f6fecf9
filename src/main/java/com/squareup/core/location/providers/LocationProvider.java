/*
 * Common contract for the gps, network and passive wrappers: cached fix, update requests and
 * stopping them.
 */
package com.squareup.core.location.providers;

import android.location.Location;
import android.location.LocationListener;

/* Lightweight wrapper around Android Location Providers
 */
public interface LocationProvider {
  /**
   * Minimum movement in meters used by the two-argument request.
   */
  final static float DEFAULT_DISTANCE_DELTA = 20.0f;

  Location getLastKnownLocation();

  void requestLocationUpdate(LocationListener listener, long interval, float distanceDeltaMeters);

  void requestLocationUpdate(LocationListener listener, long interval);

  void removeUpdates();
}
