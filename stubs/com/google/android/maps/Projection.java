/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on, which no package
 * registry serves. It converts between GeoPoints and pixels of a MapView; the MapView stand-in
 * supplies the only implementation (Web Mercator over the view's size, centre and zoom). Only the
 * members the app calls are here.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    /**
     * Pixel position of the point, relative to the map view's top-left corner. Fills and returns
     * out, or a new Point when out is null.
     */
    Point toPixels(GeoPoint in, Point out);

    /** The point shown at the given pixel, relative to the map view's top-left corner. */
    GeoPoint fromPixels(int x, int y);

    /** How many pixels the given distance in meters spans at the equator at the current zoom. */
    float metersToEquatorPixels(float meters);
}
