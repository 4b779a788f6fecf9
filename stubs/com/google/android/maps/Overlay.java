/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on, which no package
 * registry serves. Something drawn over a MapView: the MapView stand-in calls draw twice per frame
 * (shadow pass, then the normal pass) and offers taps to its overlays, topmost first. The base
 * class draws nothing and handles no tap. Only the members the app calls or overrides are here.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the tap was handled, which stops it going to the overlays below. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
