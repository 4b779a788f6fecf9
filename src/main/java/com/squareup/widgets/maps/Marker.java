/*
 * A serializable marker holding one LatLong. Its equality and hash code depend only on that
 * location, so two markers without a location are equal. StaticMapView relies on this equality to
 * decide whether to load a new map.
 */
package com.squareup.widgets.maps;

import com.squareup.server.LatLong;

import java.io.Serializable;

public class Marker implements Serializable {
  private LatLong location;

  public Marker(LatLong loc) {
    this.location = loc;
  }

  public LatLong getLocation() {
    return location;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Marker marker = (Marker) o;

    if (location != null ? !location.equals(marker.location) : marker.location != null) return false;

    return true;
  }

  @Override public int hashCode() {
    return location != null ? location.hashCode() : 0;
  }
}
