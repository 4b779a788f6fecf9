/*
 * An immutable, serializable coordinate pair whose equality and hash are based on both values.
 */
package com.squareup.server;

import java.io.Serializable;

/** A latitude/longitude pair */
public class LatLong implements Serializable {
  private static final long serialVersionUID = 1L;

  private final double latitude;
  private final double longitude;

  /**
   * This constructor is private, so it is reached only by reflection, and it yields the coordinate
   * 0.0, 0.0.
   */
  @SuppressWarnings("unused") private LatLong() {
    this(0.0, 0.0);
  }

  public LatLong(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LatLong latLong = (LatLong) o;

    // Double.compare treats NaN as equal to NaN but -0.0 as different from 0.0, unlike ==.
    if (Double.compare(latLong.latitude, latitude) != 0) return false;
    if (Double.compare(latLong.longitude, longitude) != 0) return false;

    return true;
  }

  @Override public int hashCode() {
    int result;
    long temp;
    // -0.0 also passes this test as zero, so 0.0 and -0.0 hash alike even though equals separates
    // them; that is allowed because unequal objects may share a hash.
    temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
    result = (int) (temp ^ (temp >>> 32));
    temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }
}
