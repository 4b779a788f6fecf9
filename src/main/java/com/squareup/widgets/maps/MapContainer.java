/*
 * Embeds the map screen by starting it inside a LocalActivityManager and adding that activity's
 * decor view to this layout. It then exposes the embedded SquareMapView and its MapController.
 * init must run before any other method, because every other method uses the manager, controller
 * or view that init assigns. init also registers a plugin with the host's LifecyclePluggable. That
 * plugin forwards resume, pause, stop, destroy and state saving to the embedded activity.
 */
package com.squareup.widgets.maps;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.squareup.SquareApplication;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.maps.SquareMapActivity;
import com.squareup.logging.SquareLog;
import com.squareup.ui.DefaultLifecyclePlugin;
import com.squareup.ui.LifecyclePluggable;
import com.squareup.ui.SquareActivity;

/**
 * Hosts a map activity inside a LocalActivityManager so that its map view can
 * be shown within this layout. The host activity's lifecycle events are
 * forwarded to the embedded activity through a lifecycle plugin.
 */
public class MapContainer extends FrameLayout {
  protected SquareActivity activity;
  private static final String STATES_KEY = "lam_state";
  private static final String MAP_ACTIVITY_ID = "square_map_id";
  private LocalActivityManager localActivityManager;
  private MapController mapController;
  private SquareMapView mapView;
  /**
   * Created with the container but only registered at the end of init. Its onSaveInstanceState
   * reads localActivityManager, so it must not run before init.
   */
  private MapDelegatingPlugin plugin = new MapDelegatingPlugin();

  public MapContainer(Context context) {
    this(context, null);
  }

  public MapContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private class MapDelegatingPlugin extends DefaultLifecyclePlugin {
    @Override public void onResume() {
      MapContainer.this.onResume();
    }

    @Override public void onPause() {
      MapContainer.this.onPause();
    }

    @Override public void onStop() {
      MapContainer.this.onStop();
    }

    @Override public void onDestroy() {
      MapContainer.this.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
      // The manager may return null when it has nothing to save. The bundle is stored only when
      // present, under the same key that init reads back.
      Bundle mapState = localActivityManager.saveInstanceState();
      if (mapState != null) {
        outState.putBundle(STATES_KEY, mapState);
      }
    }
  }

  public void init(SquareActivity activity, Bundle savedInstanceState, LifecyclePluggable invoker) {
    SquareLog.debug("MapContainer - init()");
    this.activity = activity;
    ((SquareApplication) activity.getApplication()).inject(this);

    // Stays null on a first launch, so the embedded activity is created fresh instead of being
    // restored.
    Bundle mapState = null;
    if (savedInstanceState != null) {
      mapState = savedInstanceState.getBundle(STATES_KEY);
    }

    // The second argument puts the manager in single-activity mode, which fits the one map
    // activity started here.
    localActivityManager = new LocalActivityManager(activity, true);
    localActivityManager.dispatchCreate(mapState);
    Intent i = new Intent(activity, SquareMapActivity.class);
    // The returned window's decor view is the embedded activity's whole view tree. It is added
    // here to fill this container.
    Window w = localActivityManager.startActivity(MAP_ACTIVITY_ID, i);
    View v = w.getDecorView();

    addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The cast requires the embedded layout to contain a SquareMapView with id map_view. Otherwise
    // the cast throws, or getController fails on null.
    mapView = (SquareMapView) v.findViewById(R.id.map_view);
    mapController = mapView.getController();
    // Registered last, so forwarded lifecycle calls only arrive once the manager and map view
    // exist.
    invoker.addPlugin(plugin);
  }

  public void animateTo(GeoPoint geoPoint) {
    mapController.animateTo(geoPoint);
  }

  public void setZoom(int zoomLevel) {
    mapController.setZoom(zoomLevel);
  }

  /**
   * Callback for the activity's onDestroy method.
   */
  protected void onDestroy() {
    // Passes whether the host is finishing, so the embedded activity is torn down the same way.
    localActivityManager.dispatchDestroy(activity.isFinishing());
  }

  /**
   * Callback for the activity's onStop method.
   */
  protected void onStop() {
    localActivityManager.dispatchStop();
  }

  /**
   * Callback for the activity's onPause method.
   */
  protected void onPause() {
    // isFinishing is forwarded here as well, so a pause caused by finishing is treated as such by
    // the embedded activity.
    localActivityManager.dispatchPause(activity.isFinishing());
  }

  protected void onResume() {
    localActivityManager.dispatchResume();
  }

  public SquareMapView getMapView() {
    return mapView;
  }
}
