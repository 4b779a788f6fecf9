/*
 * Reads location and geofence tuning values from a SharedPreferences store given at construction.
 * Any key that has not been stored falls back to a fixed default. Each getter does one lookup
 * keyed by one constant and caches nothing, so a value written to the store shows up on the next
 * call.
 */
package com.squareup.core.location.settings;

import android.content.SharedPreferences;

public class LocationRelationSharedPrefs implements LocationRelationSettings {

    /**
     * 1000 * 60 * 4 = 240000. The L suffix makes the product a long, and it is boxed into a Long
     * before being passed to getLong.
     */
    private static final Long KEY_UPDATE_INTERVAL_DEFAULT_VALUE = 1000 * 60 * 4L;
    /**
     * This key is public while the others are private, so code outside this class can refer to it
     * when writing the interval.
     */
    public static final String KEY_UPDATE_INTERVAL = "service_interval";


    /**
     * Don't use the last available location if it is older than this.
     */
    private static final String KEY_LOCATION_MAX_AGE = "max_age_location";
    /**
     * 1000 * 60 * 2 = 120000, half the default for the update interval.
     */
    private static final long KEY_LOCATION_MAX_AGE_DEFAULT_VALUE = 1000 * 60 * 2L;

    /**
     * Require obtained location fixes to have this minimum accuracy in meters.
     */
    private static final String KEY_LOCATION_MIN_ACCURACY =
            "min_accuracy_location";
    private static final float KEY_LOCATION_MIN_ACCURACY_DEFAULT_VALUE = 200;

    /**
     * The radius of the geofence around a location.
     */
    private static final String KEY_FENCE_RADIUS = "fence_radius";
    private static final float KEY_FENCE_RADIUS_DEFAULT_VALUE = 75;

    /** The radius of the inner geofence. */
    private static final String KEY_INNER_RADIUS = "inner_radius";
    /**
     * The inner default of 250 is below the outer default of 500, and the fence default of 75 is
     * below both. Nothing here enforces an order among the radii, since each is read on its own.
     */
    private static final float KEY_INNER_RADIUS_DEFAULT_VALUE = 250;

    /** The radius of the outer geofence. */
    private static final String KEY_OUTER_RADIUS = "outer_radius";
    private static final float KEY_OUTER_RADIUS_DEFAULT_VALUE = 500;


    /**
     * Only ever read; values appear here when some other code writes the same keys.
     */
    private SharedPreferences preferences;

    public LocationRelationSharedPrefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public long getServiceAlarmRepeatDelay() {
        // Android's getLong throws ClassCastException if this key holds a value of another type,
        // so writers must store it as a long.
        return preferences.getLong(KEY_UPDATE_INTERVAL, KEY_UPDATE_INTERVAL_DEFAULT_VALUE);
    }

    @Override public long getMaxAge() {
        return preferences.getLong(KEY_LOCATION_MAX_AGE, KEY_LOCATION_MAX_AGE_DEFAULT_VALUE);
    }

    @Override
    public float getMinAccuracy() {
        return preferences.getFloat(KEY_LOCATION_MIN_ACCURACY, KEY_LOCATION_MIN_ACCURACY_DEFAULT_VALUE);
    }

    @Override
    public float getFenceRadius() {
        return preferences.getFloat(KEY_FENCE_RADIUS, KEY_FENCE_RADIUS_DEFAULT_VALUE);
    }

    @Override
    public float getInnerRadius() {
        return preferences.getFloat(KEY_INNER_RADIUS, KEY_INNER_RADIUS_DEFAULT_VALUE);
    }

    @Override
    public float getOuterRadius() {
        return preferences.getFloat(KEY_OUTER_RADIUS, KEY_OUTER_RADIUS_DEFAULT_VALUE);
    }
}
