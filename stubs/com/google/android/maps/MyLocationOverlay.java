/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on, which no
 * package registry serves. While enabled it takes the newest last known location of the enabled
 * LocationManager providers and listens to them for updates, and draws that location as a blue
 * dot. No compass, no accuracy circle, no first-fix callbacks. Only the members the app calls are
 * here.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * enableMyLocation seeds the location from the last known fixes and registers this overlay for
 * updates with no minimum time or distance. onLocationChanged then replaces the location and
 * redraws until disableMyLocation unregisters the overlay.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private static final float DOT_RADIUS = 8f;

    private final MapView mapView;
    private final LocationManager locationManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location location;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.mapView = mapView;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        paint.setColor(Color.BLUE);
    }

    /** Returns whether any provider is enabled. */
    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : locationManager.getProviders(true)) {
            any = true;
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        mapView.invalidate();
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || location == null) return;
        // The cast truncates toward zero rather than rounding, unlike MapView's projection.
        GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
        Point pt = mapView.getProjection().toPixels(point, null);
        canvas.drawCircle(pt.x, pt.y, DOT_RADIUS, paint);
    }

    @Override public void onLocationChanged(Location location) {
        this.location = location;
        mapView.invalidate();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override public void onProviderEnabled(String provider) {
    }

    @Override public void onProviderDisabled(String provider) {
    }
}
