/*
 * Passes requests for one named LocationManager provider, network or passive here, straight to
 * LocationManager with the caller's listener.
 */
package com.squareup.core.location.providers;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/* Thin wrapper around network and passive Location Manager Location Providers
 */
public class SimpleLocationProvider implements LocationProvider {
  private LocationManager locationManager;
  private String type;
  private boolean available;

  public SimpleLocationProvider(LocationManager locationManager, String type) {
    this.locationManager = locationManager;
    this.type = type;
    // Checked once; a provider missing from LocationManager makes reads return null and requests
    // do nothing.
    available = locationManager.getAllProviders().contains(type);
  }

  @Override
  public Location getLastKnownLocation() {
    return available ? locationManager.getLastKnownLocation(type) : null;
  }

  @Override
  public void requestLocationUpdate(LocationListener listener, long interval) {
    requestLocationUpdate(listener, interval, DEFAULT_DISTANCE_DELTA);
  }

  @Override
  public void requestLocationUpdate(LocationListener listener, long interval,
                                    float distanceDeltaMeters) {
    if (available) {
      // The caller's listener is registered directly, so stopping it needs
      // LocationManager.removeUpdates with that listener, as BaseLocationMonitor does.
      locationManager.requestLocationUpdates(type, interval, distanceDeltaMeters, listener);
    }
  }

  @Override
  public void removeUpdates() {
    // NOOP; the caller removes its own listener from the LocationManager
  }
}
