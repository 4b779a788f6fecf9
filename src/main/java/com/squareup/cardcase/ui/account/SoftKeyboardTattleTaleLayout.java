/*
 * Keeps the tallest height seen at the current width as a baseline and compares each shrink at
 * that width with 100 dp. It posts to the listener only when the result flips, never for a repeat.
 */
package com.squareup.cardcase.ui.account;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard shows or hides, judged from its
 * own height: with the window resized for the keyboard, the layout becomes much shorter than the
 * tallest height it had at the same width. Needs an adjustResize soft input mode.
 */
public class SoftKeyboardTattleTaleLayout extends LinearLayout {

  public interface Listener {
    void onSoftKeyboardChange(boolean visible);
  }

  /** A height loss beyond this, in dp, counts as the keyboard. */
  private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

  private Listener listener;
  /**
   * Baseline height, reset on every width change.
   */
  private int fullHeight;
  /**
   * Last reported state; starts false.
   */
  private boolean keyboardVisible;

  public SoftKeyboardTattleTaleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new width (first layout, rotation) starts over from the current height and keeps the
    // keyboard state, which a single height cannot tell.
    if (w != oldw) {
      fullHeight = h;
      return;
    }
    fullHeight = Math.max(fullHeight, h);

    float density = getResources().getDisplayMetrics().density;
    // At density 2 the threshold is 200 px, so a layout that drops from 1200 px to 900 px loses
    // 300 px and counts as keyboard shown.
    final boolean visible = fullHeight - h > KEYBOARD_MIN_HEIGHT_DP * density;
    if (visible != keyboardVisible) {
      keyboardVisible = visible;
      // Posted, since the listener may change the layout while this one is under way.
      post(new Runnable() {
        @Override public void run() {
          // The listener is read when the runnable runs, so one set in the meantime still gets the
          // change, and a null one is skipped.
          if (listener != null) listener.onSoftKeyboardChange(visible);
        }
      });
    }
  }
}
