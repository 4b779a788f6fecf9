/*
 * Returns true for every touch event, down, move and up alike, so each whole gesture is consumed
 * here and none of it passes on.
 */
package com.squareup.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent overlay that swallows every touch while it is visible, so the views under it
 * cannot be used.
 */
public class GlassPane extends View {

  public GlassPane(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
