/*
 * Shows a map activity whose layout holds a SquareMapView, keeping a reference to that view.
 */
package com.squareup.cardcase.ui.maps;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.squareup.cardcase.R;
import com.squareup.widgets.maps.SquareMapView;

/**
 * Activity which displays a map.
 *
 */
public class SquareMapActivity extends MapActivity {
  private SquareMapView mapView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.square_map_activity);
    mapView = (SquareMapView) findViewById(R.id.map_view);
  }

  /**
   * MapActivity requires this; false reports that no route is drawn on the map.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }
}
