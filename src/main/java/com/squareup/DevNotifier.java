/*
 * Receives activity resume, pause and options-menu creation callbacks for developer notifications.
 */
package com.squareup;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;

public interface DevNotifier {
  void onResume();

  void onPause();

  void onCreateOptionsMenu(Activity activity, Menu menu);
}
