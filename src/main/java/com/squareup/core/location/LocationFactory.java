/*
 * Lazily builds one process-wide factory that owns a single GeofenceLocationMonitor7. The
 * constructor fetches the system WifiManager and LocationManager and passes them, with a new
 * LocationComparer, into the monitor. The first getInstance call also initializes GeoLogger. Later
 * calls return the same instance and ignore their context, so the monitor always keeps the context
 * it was first created with.
 */
package com.squareup.core.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;
import com.squareup.core.location.monitors.GeofenceLocationMonitor7;

/**
 * Utility class for getting our {@link GeofenceLocationMonitor}.
 */
public class LocationFactory {

  //------------------------------------------------------------------------------------
  //																						Static
  //------------------------------------------------------------------------------------
  private static LocationFactory ourInstance;

  public static LocationFactory getInstance(Context context) {
    if (ourInstance == null) {
      // Only the first caller's context is used for building the monitor and for setting up the
      // log file.
      ourInstance = new LocationFactory(context);
      GeoLogger.initialize(context);
    }
    return ourInstance;
  }

  //------------------------------------------------------------------------------------
  //																						Data
  //------------------------------------------------------------------------------------
  private GeofenceLocationMonitor locationMonitor;

  // ctor
  private LocationFactory(Context context) {
    LocationComparer locationComparer = new LocationComparer();
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Created once here, so every caller of getGeofenceLocationMonitor shares this same monitor.
    locationMonitor = new GeofenceLocationMonitor7(context, wifiManager, locationManager, locationComparer);
  }

  //------------------------------------------------------------------------------------
  //																						Properties
  //------------------------------------------------------------------------------------
  public GeofenceLocationMonitor getGeofenceLocationMonitor() {
    return locationMonitor;
  }
}
