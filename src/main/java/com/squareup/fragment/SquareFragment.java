/*
 * Base fragment that reaches location, action bar, analytics and injection through its host
 * activity, cast to SquareActivity. It relays lifecycle callbacks to a composite of registered
 * plugins. onCreate injects the fragment and then empties the composite, so plugins added before
 * onCreate are dropped. Every other callback runs super first and then forwards to the plugins.
 */
package com.squareup.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.AnalyticsService;
import com.squareup.ui.CompositeLifecyclePlugin;
import com.squareup.ui.LifecyclePluggable;
import com.squareup.ui.LifecyclePlugin;
import com.squareup.ui.SquareActivity;

/**
 * Base class for the app's fragments; forwards lifecycle events to its plugins.
 */
public abstract class SquareFragment extends SherlockFragment implements LifecyclePluggable {
    /**
     * Every forwarded lifecycle call goes through this one composite, which addPlugin fills and
     * onCreate empties.
     */
    private final CompositeLifecyclePlugin lifecyclePlugins = new CompositeLifecyclePlugin();


    protected Location getLocation() {
        return getSquareActivity().getLocation();
    }

    protected ActionBar getSupportActionBar() {
        return getSquareActivity().getSupportActionBar();
    }

    protected SquareActivity getSquareActivity() {
        // The cast throws ClassCastException under any other host activity. getActivity returns
        // null while the fragment is detached, so every helper built on this then fails.
        return (SquareActivity) getActivity();
    }

    public AnalyticsService getAnalytics() {
        return getSquareActivity().getAnalytics();
    }

    public void startActivityNoTransition(Intent intent) {
        startActivity(intent);
        // Passing 0 for both the enter and exit animation suppresses the transition. It has to
        // follow startActivity to affect that launch.
        getSquareActivity().overridePendingTransition(0 , 0);
    }

    @Override public void addPlugin(LifecyclePlugin plugin) {
        lifecyclePlugins.add(plugin);
    }

    // Fragment lifecycle
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate, so the host activity is already available to supply
        // the application.
        getSquareActivity().getSquareApplication().inject(this);
        // Clearing here means each creation starts with no plugins; callers must add plugins after
        // this point.
        lifecyclePlugins.clear();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Plugins write their state into the same bundle after the fragment's own state has been
        // saved.
        lifecyclePlugins.onSaveInstanceState(outState);
    }

    @Override public void onResume() {
        super.onResume();
        lifecyclePlugins.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        lifecyclePlugins.onPause();
    }

    @Override public void onStart() {
        super.onStart();
        lifecyclePlugins.onStart();
    }

    @Override public void onStop() {
        super.onStop();
        lifecyclePlugins.onStop();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        lifecyclePlugins.onDestroy();
    }

    /** Does nothing by default; subclasses may override to react to location updates. */
    public void onLocationChanged(Location newLocation) {
    }
}
