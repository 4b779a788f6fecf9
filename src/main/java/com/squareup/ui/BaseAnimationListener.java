/*
 * Concrete, with every callback empty, so it also serves as is wherever an animation listener is
 * required but nothing should happen.
 */
package com.squareup.ui;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} that does nothing, so listeners override only what they
 * need.
 */
public class BaseAnimationListener implements Animation.AnimationListener {
  @Override public void onAnimationStart(Animation animation) {
  }

  @Override public void onAnimationEnd(Animation animation) {
  }

  @Override public void onAnimationRepeat(Animation animation) {
  }
}
