package com.squareup.common;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class Animations {
  /**
   * Fades the given {@link View} between a starting and ending alpha value.
   *
   * @param view The {@link View} to fade.
   * @param fromAlpha The start opacity value, and must be between 0.0 and 1.0.
   * @param toAlpha The end opacity value, and must be between 0.0 and 1.0.
   * @param durationMillis The duration of the fade in milliseconds.
   */
  public static void fadeView(View view, float fromAlpha, float toAlpha, int durationMillis) {
    AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
    anim.setDuration(durationMillis);
    // Fill-after keeps the final alpha once the animation ends; the view's own alpha property is
    // not changed.
    anim.setFillAfter(true);
    view.startAnimation(anim);
  }
}
