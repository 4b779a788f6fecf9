/*
 * Stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on, which no package
 * registry serves. One item of an ItemizedOverlay: a point with a title and a snippet; it is drawn
 * with the overlay's default marker. Only the members the app calls are here.
 */
package com.google.android.maps;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
