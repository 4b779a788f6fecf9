/*
 * Keeps the best known fix and the plumbing that feeds it. Cached fixes from three injected
 * providers are ranked by the comparer, and live fixes from the network and gps providers arrive
 * through one private listener. A fix that the comparer accepts becomes currentLocation and goes
 * through callLocationUpdated. When the subclass is single-shot, that method stops every update
 * first, then hands the fix to notifyLocationChanged. Subclasses choose single-shot mode, the log
 * prefix, the minimum update time and how fixes and provider status changes are delivered.
 */
package com.squareup.core.location.monitors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.squareup.core.location.GeoLogger;
import com.squareup.core.location.Locations;
import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.providers.LocationProvider;

/*
 * Base class shared by the location monitors
 */

public abstract class BaseLocationMonitor implements LocationMonitor {
  // Dependencies
  protected final Context context;
  /**
   * Only the network and gps providers get live requests here; the passive one supplies its cached
   * fix and is stopped in removeUpdates.
   */
  protected final LocationProvider gpsProvider;
  protected final LocationProvider networkProvider;
  protected final LocationProvider passiveProvider;
  protected final LocationManager locationManager;
  protected final LocationComparer locationComparer;
  protected final LocationListener internalListener;
  /**
   * Best fix so far; it stays null until the comparer returns a fix.
   */
  protected Location currentLocation;

  public BaseLocationMonitor(Context context, LocationProvider gpsProvider,
                             LocationProvider networkProvider, LocationProvider passiveProvider,
                             LocationManager locationManager, LocationComparer locationComparer) {
    this.context = context;
    this.gpsProvider = gpsProvider;
    this.networkProvider = networkProvider;
    this.passiveProvider = passiveProvider;
    this.locationManager = locationManager;
    this.locationComparer = locationComparer;
    // One instance is registered with every provider, so removeUpdates can take it off
    // LocationManager in a single call.
    internalListener = new InternalLocationListener();
    // Must run after the fields above are set, because it reads the three providers and the
    // comparer; currentLocation is still null here, so the cached fixes compete against null.
    currentLocation = getBestLastKnownLocation();
  }

  /// MARK - LocationMonitor
  public boolean isEnabled() {
    // Only the enabled flags count; a provider that exists but is disabled gives false.
    return isNetworkEnabled() || isGpsEnabled();
  }

  public boolean isNetworkAvailable() {
    return locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
  }

  public boolean isNetworkEnabled() {
    boolean result = false;
    // isProviderEnabled can throw IllegalArgumentException for an unknown provider name, and that
    // case is reported as disabled.
    try {
      result = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (IllegalArgumentException e) {  // sanity check
    }
    return result;
  }

  public boolean isGpsAvailable() {
    return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
  }

  public boolean isGpsEnabled() {
    boolean result = false;
    try {
      result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (IllegalArgumentException e) {  // sanity check
    }
    return result;
  }

  public Location getBestLastKnownLocation() {
    Location gpsLastLoc = gpsProvider.getLastKnownLocation();
    Location networkLastLoc = networkProvider.getLastKnownLocation();
    Location passiveLastLoc = passiveProvider.getLastKnownLocation();
    // The previous best fix competes with the three cached fixes, and whatever the comparer
    // returns is both stored and returned.
    currentLocation =
        locationComparer.getBestLocation(currentLocation, gpsLastLoc, networkLastLoc, passiveLastLoc);
    return currentLocation;
  }

  /// MARK - Protected
  /*
   * Returns true if the last location is good enough before having to spin up location requests
   */

  protected boolean checkAndRunLocation(Location location, long maxAge) {
    boolean result = false;
    // When the fix fails the comparer's check against maxAge, nothing changes and false tells the
    // caller to request live updates, as requestLocationBroadcast does.
    if (locationComparer.isLocationGoodEnough(location, maxAge)) {
      log("Last known location was good enough: " + Locations.getLocationString(location));
      currentLocation = location;
      callLocationUpdated();
      result = true;
    }
    return result;
  }

  protected void requestLocationUpdates() {
    log("Requesting location updates from network and gps");
    // Both requests use getMinTime and the provider default of 20 meters; the passive provider is
    // never asked here.
    networkProvider.requestLocationUpdate(internalListener, getMinTime());
    gpsProvider.requestLocationUpdate(internalListener, getMinTime());
  }

  private void callLocationUpdated() {
    // In single-shot mode the first accepted fix ends all requests before it is delivered.
    if (isSingleShot()) {
      removeUpdates();
    }
    // A null fix is never passed to notifyLocationChanged.
    if (currentLocation != null) {
      notifyLocationChanged(currentLocation);
    }
  }

  protected long getMinTime() {
    return 60000;
  }

  protected void removeUpdates() {
    log("Stopping location updates until requested again");
    // The listener is removed from LocationManager directly because the network and passive
    // wrappers register it there without tracking it.
    locationManager.removeUpdates(internalListener);
    gpsProvider.removeUpdates();
    networkProvider.removeUpdates();
    passiveProvider.removeUpdates();
  }

  LocationListener getInternalListener() {
    return internalListener;
  }

  /// MARK - Logging
  protected void log(String formattedMessage, Object... args) {
    GeoLogger.log(getLogPrefix() + formattedMessage, args);
  }

  /// MARK - Abstract methods
  protected abstract boolean isSingleShot();

  protected abstract String getLogPrefix();

  protected abstract void notifyLocationChanged(Location location);

  public abstract void onLocationProviderStatusChanged();

  /// MARK - LocationListener
  private class InternalLocationListener implements LocationListener {
    public void onLocationChanged(Location location) {
      log("received location: %s", Locations.getLocationString(location));
      // Live fixes are checked for accuracy only, not age; a rejected fix is dropped and updates
      // keep running.
      if (locationComparer.isLocationAccurateEnough(location)) {
        currentLocation = location;
        callLocationUpdated();
      }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
      String humanReadableStatus = "Available";
      // Any status other than the two named ones is logged as Available.
      if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
        humanReadableStatus = "Out of Service";
      }
      if (status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
        humanReadableStatus = "Temporarily Unavailable";
      }
      log("status changed: " + humanReadableStatus + " for provider " + provider);
      // Every status, enable and disable event reaches the subclass hook.
      onLocationProviderStatusChanged();
    }

    public void onProviderEnabled(String provider) {
      log("onProviderEnabled: " + provider);
      onLocationProviderStatusChanged();
    }

    public void onProviderDisabled(String provider) {
      log("onProviderDisabled: " + provider);
      onLocationProviderStatusChanged();
    }
  }
}
