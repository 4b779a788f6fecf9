/*
 * DevNotifier whose resume, pause and options-menu callbacks all do nothing, leaving the menu
 * untouched.
 */
package com.squareup;

import android.app.Activity;

import com.actionbarsherlock.view.Menu;

/** Non-DEBUG run of the app. */
public class ProductionDevNotifier implements DevNotifier {

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onCreateOptionsMenu(Activity activity, Menu menu) {
  }
}
