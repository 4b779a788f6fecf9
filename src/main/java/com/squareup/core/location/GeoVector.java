/*
 * Holds a distance in meters and a bearing, built from Location.distanceBetween. It orders vectors
 * by distance alone and formats distances in miles. INVALID marks an unknown distance by using
 * Double.MAX_VALUE as its magnitude.
 */
package com.squareup.core.location;

import android.location.Location;

import java.text.MessageFormat;

/**
 * A container for some magnitude, direction pairing.
 *
 */
public class GeoVector implements Comparable<GeoVector> {

  private static final String DISTANCE_FMT_BIG = "{0,number,#} mi";
  private static final String DISTANCE_FMT_SMALL = "{0,number,#.#} mi";
  private static final double METERS_IN_A_MILE = 1609.344;

  /**
   * Its MAX_VALUE magnitude makes isValid() false and makes compareTo place it after every real
   * distance.
   */
  public static final GeoVector INVALID = new GeoVector(Double.MAX_VALUE, 0);

  private final double bearing;
  private final double magnitude;

  public GeoVector(double magnitude, double bearing) {
    this.bearing = bearing;
    this.magnitude = magnitude;
  }

  public boolean isValid() {
    return magnitude != Double.MAX_VALUE;
  }

  public double getBearing() {
    return bearing;
  }

  public double getMeters() {
    return magnitude;
  }

  public double getMiles() {
    return toMiles(magnitude);
  }

  @Override public String toString() {
    return "GeoVector{" +
        "meters=" + magnitude +
        ", bearing=" + bearing +
        '}';
  }

  public String formatMiles() {
    return formatMiles(getMiles());
  }

  /**
   * Inclusive bound, so a vector of exactly 300 m is within range 300.
   */
  public boolean withinRange(int meters) {
    return magnitude <= meters;
  }

  @Override public int compareTo(GeoVector other) {
    return Double.compare(magnitude, other.magnitude);
  }

  private static double toMiles(double meters) {
    // Exact meters per statute mile, so 1609.344 m gives 1.0.
    return meters / METERS_IN_A_MILE;
  }

  static String formatMiles(double miles) {
    // Below 10 miles one decimal is shown (3.26 gives "3.3 mi"). From 10 up the value is rounded
    // to a whole number (12.7 gives "13 mi").
    String fmt = miles < 10 ? DISTANCE_FMT_SMALL : DISTANCE_FMT_BIG;
    return MessageFormat.format(fmt, miles);
  }

  public static GeoVector from(Location currentLocation, double lat, double lon) {
    // Two slots ask distanceBetween for the distance in meters (index 0) and the initial bearing
    // in degrees (index 1).
    float[] results = new float[2];
    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lon, results);
    return new GeoVector(results[0], results[1]);
  }
}
