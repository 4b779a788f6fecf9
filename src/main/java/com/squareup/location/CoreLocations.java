/*
 * Static helpers that turn Android Location values into distance-and-bearing vectors, a compact
 * header string and flat analytics key/value arrays. The public vectorBetween overloads return
 * GeoVector.INVALID when either end is null; otherwise both funnel into one private overload built
 * on Location.distanceBetween.
 */
package com.squareup.location;

import android.location.Location;

import com.squareup.core.location.GeoVector;
import com.squareup.core.location.Locations;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;
import com.squareup.server.LatLong;

public class CoreLocations extends Locations {
  public final static int TAB_EXPIRY_RADIUS = 350;

  public static GeoVector vectorBetween(Location currentLocation, LatLong endLocation) {
    if (currentLocation == null || endLocation == null) {
      return GeoVector.INVALID;
    }
    return vectorBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
        endLocation.getLatitude(), endLocation.getLongitude());
  }

  public static GeoVector vectorBetween(Location currentLocation, Location endLocation) {
    if (currentLocation == null || endLocation == null) {
      return GeoVector.INVALID;
    }
    return vectorBetween(
        currentLocation.getLatitude(), currentLocation.getLongitude(),
        endLocation.getLatitude(), endLocation.getLongitude());
  }

  private static GeoVector vectorBetween(double startLatitude, double startLongitude,
      double endLatitude, double endLongitude) {
    // distanceBetween writes the distance in meters into slot 0 and the initial bearing in degrees
    // into slot 1, so two slots suffice, and GeoVector takes them in that order.
    float[] distance = new float[2];
    Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, distance);
    return new GeoVector(distance[0], distance[1]);
  }

  /**
   * Returns a header string representing location.
   */
  public static String getHeaderString(Location location) {
    if (location == null) {
      return null;
    } else {
      // Fields are joined as latitude;longitude;altitude, then accuracy, bearing and speed, each
      // cast to int and so truncated: accuracy 12.9 becomes epu=12.
      return location.getLatitude() + ";" + location.getLongitude()
          + ";" + location.getAltitude()
          + " epu=" + (int) location.getAccuracy()
          + " hdn=" + (int) location.getBearing()
          + " spd=" + (int) location.getSpeed();
    }
  }

  /**
   * Generates analytics parameters for the given target.
   *
   * @param target target to get params for
   * @return analytics params
   */
  public static String[] createAnalyticsParameters(GeofenceItem target, Location current) {
    // Alternating key and value entries; current is dereferenced directly, so callers must pass a
    // non-null location.
    return new String[]{
        "merchantId",
        target.getItemId(),
        "distance",
        String.valueOf(Math.round(target.getGeoVector(current).getMeters())),
        "accuracy",
        String.valueOf(current.getAccuracy()),
        "provider",
        current.getProvider()
    };
  }

  /**
   * Generates analytics parameters for the given target and the fact that the
   * location manager is in the state provided by {@code provider}.
   *
   * @param provider location provider
   * @param target target to get params for
   * @return analytics params
   */
  public static String[] createAnalyticsWithLocationManagerSettings(
      GeofenceLocationMonitor provider, GeofenceItem target) {
    // The best last known location goes straight into createAnalyticsParameters, so it must be
    // non-null here.
    String[] standard = createAnalyticsParameters(target, provider.getBestLastKnownLocation());
    String[] extra = {
        "wifi",
        String.valueOf(provider.isWifiEnabled()),
        "network",
        String.valueOf(provider.isNetworkEnabled()),
        "gps",
        String.valueOf(provider.isGpsEnabled())
    };
    // Standard pairs come first and the provider flags follow, giving 8 + 6 = 14 entries.
    String[] params = new String[extra.length + standard.length];
    System.arraycopy(standard, 0, params, 0, standard.length);
    System.arraycopy(extra, 0, params, standard.length, extra.length);
    return params;
  }
}
