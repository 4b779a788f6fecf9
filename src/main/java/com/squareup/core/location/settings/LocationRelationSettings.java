package com.squareup.core.location.settings;

/**
 * Read-only tuning values for location fixes and geofences. Times are in milliseconds, distances
 * in meters.
 */
public interface LocationRelationSettings {
    /** The delay between repeats of the location service alarm. */
    long getServiceAlarmRepeatDelay();

    /** The oldest a last known location may be and still be used. */
    long getMaxAge();

    /** The accuracy a location fix must have to be used. */
    float getMinAccuracy();

    /** The radius of the geofence around a location. */
    float getFenceRadius();

    /** The radius of the inner geofence. */
    float getInnerRadius();

    /** The radius of the outer geofence. */
    float getOuterRadius();
}
