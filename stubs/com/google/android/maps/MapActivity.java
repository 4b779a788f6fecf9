/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on, which no package
 * registry serves. A plain Activity that asks its subclass whether routes are shown; unlike the
 * real one it starts no map service, fetches nothing and does not require a MapView to live in it.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * This stub never calls isRouteDisplayed; subclasses must still implement it.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
