/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on, which no package
 * registry serves. Moves its MapView: animateTo jumps to the point at once (there is no animation)
 * and setZoom changes the zoom level. Only the members the app calls are here.
 */
package com.google.android.maps;

/**
 * Holds its MapView and changes that view's centre and zoom directly.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Returns the zoom level after clamping to the view's range. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }
}
