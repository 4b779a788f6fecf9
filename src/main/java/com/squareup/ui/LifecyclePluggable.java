package com.squareup.ui;

/**
 * Allows an Activity to be decorated with LifecyclePlugins
 */
public interface LifecyclePluggable {
  /**
   * Plugins receive this activity's lifecycle calls.
   */
  void addPlugin(LifecyclePlugin plugin);
}
