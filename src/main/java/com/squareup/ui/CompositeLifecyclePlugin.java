/*
 * Forwards each lifecycle callback to a list of plugins, in the order they were added. add and
 * clear change that list between callbacks. The same plugin added twice receives every callback
 * twice.
 */
package com.squareup.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A lifecycle plugin that composes other plugins.
 */
public class CompositeLifecyclePlugin implements LifecyclePlugin {

  /**
   * A plugin that calls add or clear from inside a callback changes the list during iteration, and
   * the ArrayList iterator then throws ConcurrentModificationException.
   */
  private final List<LifecyclePlugin> plugins = new ArrayList<>();

  public void add(LifecyclePlugin plugin) {
    plugins.add(plugin);
  }

  public void clear() {
    plugins.clear();
  }

  @Override public void onStart() {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onStart();
    }
  }

  @Override public void onStop() {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onStop();
    }

  }

  @Override public void onPause() {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onPause();
    }

  }

  @Override public void onResume() {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onResume();
    }

  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onWindowFocusChanged(hasFocus);
    }
  }

  @Override public void onDestroy() {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onDestroy();
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    for (LifecyclePlugin plugin : plugins) {
      plugin.onSaveInstanceState(outState);
    }
  }
}
