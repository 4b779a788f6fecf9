/*
 * Immutable value that pairs two GeoPoint corners. equals and hashCode both accept null corners
 * and agree with each other, so a Bounds can serve as a map key or set member.
 */
package com.squareup.widgets.maps;

import com.google.android.maps.GeoPoint;

/** The geographic rectangle between a south-west and a north-east corner. */
public class Bounds {
  private final GeoPoint southWest;
  private final GeoPoint northEast;

  public Bounds(GeoPoint southWest, GeoPoint northEast) {
    this.southWest = southWest;
    this.northEast = northEast;
  }

  public GeoPoint getSouthWest() {
    return southWest;
  }

  public GeoPoint getNorthEast() {
    return northEast;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing classes rather than using instanceof means a subclass instance is never equal to a
    // Bounds.
    if (o == null || getClass() != o.getClass()) return false;

    Bounds bounds = (Bounds) o;
    return (southWest != null ? southWest.equals(bounds.southWest) : bounds.southWest == null)
        && (northEast != null ? northEast.equals(bounds.northEast) : bounds.northEast == null);
  }

  @Override public int hashCode() {
    int result = southWest != null ? southWest.hashCode() : 0;
    // Combines the two hashes with multiplier 31; a null corner contributes 0.
    return 31 * result + (northEast != null ? northEast.hashCode() : 0);
  }

  @Override public String toString() {
    return "Bounds{southWest=" + southWest + ", northEast=" + northEast + "}";
  }
}
