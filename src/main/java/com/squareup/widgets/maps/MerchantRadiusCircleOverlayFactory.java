/*
 * Builds CircleOverlay instances that share fill and stroke colors read once from the
 * application's resources. All overloads lead to build(GeoPoint, float). A Location is first
 * converted through Maps.getGeoPoint, and calls without a radius use 175 meters.
 */
package com.squareup.widgets.maps;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.inject.Inject;
import com.squareup.Application;
import com.squareup.cardcase.R;

public class MerchantRadiusCircleOverlayFactory {
    private final int fillColor;
    private final int strokeColor;
    private final float defaultRadius;

    @Inject
    public MerchantRadiusCircleOverlayFactory(@Application Context context) {
        defaultRadius = 175f;
        fillColor = context.getResources().getColor(R.color.tab_circle_fill_color);
        strokeColor = context.getResources().getColor(R.color.tab_circle_stroke_color);
    }

    public CircleOverlay build(Location location) {
        return build(location, defaultRadius);
    }

    public CircleOverlay build(Location location, float radius) {
        // The location must be non-null, since this converter reads it without a null check.
        return build(Maps.getGeoPoint(location), radius);
    }

    public CircleOverlay build(GeoPoint geoPoint) {
        return build(geoPoint, defaultRadius);
    }

    public CircleOverlay build(GeoPoint geoPoint, float radius) {
        return new CircleOverlay(geoPoint, radius, fillColor, strokeColor);
    }
}
