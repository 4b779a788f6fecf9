package com.squareup.widgets;

import android.graphics.Color;

/** Encapsulates three ways text can have a shadow so it's visible on a panel background. */
public enum ShadowStyle {
  NONE(0f, 0f, 0f, Color.TRANSPARENT),
  DARK_TEXT_LIGHT_PAPER(.5f, 0f, 1f, Color.WHITE),
  /**
   * The negative dy puts the shadow above light text on a dark background; the colour is partly
   * transparent grey.
   */
  LIGHT_TEXT_DARK_PAPER(.5f, 0f, -.6f, 0x88333333);

  public final float radius;
  public final float dx;
  public final float dy;
  public final int color;

  /**
   * Applies all four values at once, replacing any shadow set from XML attributes.
   */
  public void apply(ScalingTextView target) {
    target.setShadowLayer(radius, dx, dy, color);
  }

  ShadowStyle(float radius, float dx, float dy, int color) {
    this.radius = radius;
    this.dx = dx;
    this.dy = dy;
    this.color = color;
  }
}
