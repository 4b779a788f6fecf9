/*
 * Stand-in for com.google.android.maps.GeoPoint of the Google Maps v1 add-on, which no package
 * registry serves. It holds a latitude and longitude in integer microdegrees (degrees * 1E6) and
 * compares by value. Only the members the app calls are here.
 */
package com.google.android.maps;

/**
 * Equal microdegree pairs give equal points and equal hash codes, so points work as keys.
 */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint other = (GeoPoint) o;
        return latitudeE6 == other.latitudeE6 && longitudeE6 == other.longitudeE6;
    }

    @Override public int hashCode() {
        return 31 * latitudeE6 + longitudeE6;
    }

    @Override public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
