/*
 * Draws a filled circle with an outline 5 pixels wide, centered on a fixed geographic point, with
 * its radius given in meters. Each draw converts the meter radius to pixels for the current zoom
 * and latitude, projects the point to screen pixels, and paints the fill and then the border.
 */
package com.squareup.widgets.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CircleOverlay extends Overlay {

    private final GeoPoint geoPoint;
    private final float radius;
    private final Paint innerPaint;
    private final Paint borderPaint;
    private static final int BORDER_WIDTH = 5;

    public CircleOverlay(GeoPoint geoPoint, float raduis, int fillColor, int strokeColor) {
        this.geoPoint = geoPoint;
        this.radius = raduis;

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setColor(fillColor);
        innerPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(strokeColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // GeoPoint stores microdegrees, so 37774900 becomes 37.7749. The latitude is needed
        // because metersToRadius scales the equator-based pixel size by 1/cos(latitude).
        double latitude = geoPoint.getLatitudeE6() / 1E6;
        int radiusPx = Maps.metersToRadius(radius, mapView, latitude);

        Point pt = new Point();
        Projection projection = mapView.getProjection();
        projection.toPixels(geoPoint, pt);

        // The fill is painted before the stroke, so the border stays on top of it.
        canvas.drawCircle(pt.x, pt.y, radiusPx, innerPaint);
        canvas.drawCircle(pt.x, pt.y, radiusPx, borderPaint);
    }
}
