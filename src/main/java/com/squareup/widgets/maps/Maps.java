package com.squareup.widgets.maps;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.squareup.server.LatLong;

public class Maps {
  /**
   * GeoPoint stores coordinates as integer microdegrees.
   */
  private static final int MICRODEGREES_PER_DEGREE = 1000000;

  private Maps() { }

  /**
   * Convert a LatLong to a Google Maps GeoPoint.
   *
   * @param latLong to convert
   * @return the converted GeoPoint
   */
  public static GeoPoint getGeoPoint(LatLong latLong) {
    // Null in gives null out, unlike the Location overload.
    if (null == latLong) {
      return null;
    }
    // Casting truncates toward zero, e.g. 37.7749999 becomes 37774999.
    return new GeoPoint((int) (latLong.getLatitude() * MICRODEGREES_PER_DEGREE),
        (int) (latLong.getLongitude() * MICRODEGREES_PER_DEGREE));
  }

  /**
   * Convert a Location to a Google Maps GeoPoint.
   *
   * @param location to convert
   * @return the converted GeoPoint
   */
  public static GeoPoint getGeoPoint(Location location) {
    return new GeoPoint((int) (location.getLatitude() * MICRODEGREES_PER_DEGREE),
        (int) (location.getLongitude() * MICRODEGREES_PER_DEGREE));
  }

  /**
   * Returns the mid-point between two given GeoPoints
   *
   * @param pt1 the first GeoPoint
   * @param pt2 the second GeoPoint
   * @return the mid-point between two given GeoPoints
   */
  public static GeoPoint getMidPoint(GeoPoint pt1, GeoPoint pt2) {
    // Plain average of E6 values; pairs that cross the 180th meridian average to the far side of
    // the globe.
    return new GeoPoint((pt1.getLatitudeE6() + pt2.getLatitudeE6()) / 2,
        (pt1.getLongitudeE6() + pt2.getLongitudeE6()) / 2);
  }

  public static int metersToRadius(float meters, MapView map, double latitude) {
    // metersToEquatorPixels is exact only at the equator; dividing by cos(latitude) corrects it,
    // e.g. at 60 degrees the pixels double.
    return (int) (map.getProjection().metersToEquatorPixels(meters) * (1 / Math.cos(Math.toRadians(latitude))));
  }
}
