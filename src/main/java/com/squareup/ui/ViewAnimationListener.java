/*
 * Callback interface with a single no-argument method, onAnimationEnd.
 */
package com.squareup.ui;

public interface ViewAnimationListener {
  void onAnimationEnd();
}
