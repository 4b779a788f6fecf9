/*
 * Callbacks for activity lifecycle events, plus saving state and window focus changes, for plugins
 * attached to an activity.
 */
package com.squareup.ui;

import android.os.Bundle;

/**
 * Notifications for activity lifecycle methods.
 */
public interface LifecyclePlugin {
  void onResume();

  void onPause();

  void onStart();

  void onStop();

  void onDestroy();

  void onSaveInstanceState(Bundle outState);

  void onWindowFocusChanged(boolean hasFocus);
}
