package com.squareup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.squareup.core.R;

/**
 * Square HUD panel whose side is capped at a share of the display's smaller dimension.
 */
public class HudLinearLayout extends LinearLayout {

  /**
   * This layout be either the height or width specified by {@link View#MeasureSpec} or a percentage
   * of the smaller of the two dimensions of the display, whichever is smaller, regardless of the
   * current orientation.
   */
  private static final int SCREEN_PERCENTAGE = 75;

  public HudLinearLayout(Context context, AttributeSet atts) {
    super(context, atts);

    setBackgroundResource(R.drawable.core_hud);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Using the smaller display side keeps the cap the same in both orientations; e.g. 480x800
    // gives 480 * 75 / 100 = 360 px.
    int max = Math.min(display.getWidth(), display.getHeight()) * SCREEN_PERCENTAGE / 100;

    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    // The larger measured side is used, so the square fills the longer axis before the cap is
    // applied.
    int filledDimension = Math.max(width, height);

    // always be square, up to the constraint.
    int dimension = Math.min(filledDimension, max);
    // Both specs are EXACTLY with the same size, so children always see a square parent.
    super.onMeasure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY));
  }
}
