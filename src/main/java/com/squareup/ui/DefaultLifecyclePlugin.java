/*
 * Concrete, with every callback empty, so it can stand in wherever a plugin is required; its
 * onSaveInstanceState writes nothing to the Bundle.
 */
package com.squareup.ui;

import android.os.Bundle;

/**
 * A {@link LifecyclePlugin} that does nothing, so plugins override only the callbacks they need.
 */
public class DefaultLifecyclePlugin implements LifecyclePlugin {
  @Override public void onResume() {
  }

  @Override public void onPause() {
  }

  @Override public void onStart() {
  }

  @Override public void onStop() {
  }

  @Override public void onDestroy() {
  }

  @Override public void onSaveInstanceState(Bundle outState) {
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
  }
}
