/*
 * Screen shown while location is off. Its button calls showLocationSettings. On every resume it
 * checks the location monitor and finishes once location is enabled, so coming back from settings
 * with location on closes the screen.
 */
package com.squareup.ui;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.squareup.core.R;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;

public class LocationActivity extends SquareActivity {
  @Inject private CoreWorkflow workflow;
  @Inject private ContinuousLocationMonitor locationMonitor;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.core_location);
    findViewById(R.id.location_settings_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showLocationSettings();
      }
    });
  }

  /**
   * Back is handed to the workflow rather than simply closing this screen.
   */
  @Override public void onBackPressedHook() {
    workflow.afterMainActivityBack(this);
  }

  @Override protected void onResume() {
    super.onResume();

    if (locationMonitor.isEnabled()) {
      finish();
    }
  }
}
