/*
 * Draws one fixed string, right-aligned and vertically centered in its bounds, with a gray shadow
 * offset straight down. The text is measured once at construction. The drawing position is
 * recomputed lazily on the first draw after a bounds change, tracked by the dirty flag.
 */
package com.squareup.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/** Draws a tinted string with a sharp drop shadow. */
public class StringDrawable extends Drawable {
  private final Rect textBounds = new Rect();
  private final TextPaint textPaint;
  private final String string;
  /**
   * Extra pixels added below the text to make room for the shadow.
   */
  private final float shadowFudge;
  private boolean dirty = true;

  private float textX;
  private float textY;

  public StringDrawable(String string, Float textSize, Typeface font, int color, float dx,
      float shadowFudge) {
    this.string = string;
    this.shadowFudge = shadowFudge;

    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(font);
    textPaint.setColor(color);
    // dx serves as both the shadow blur radius and its downward offset.
    textPaint.setShadowLayer(dx, 0, dx, Color.GRAY);
    textPaint.getTextBounds(string, 0, string.length(), textBounds);
  }

  public StringDrawable(String string, Float textSize, Typeface font, int color) {
    // Defaults to a 1-pixel shadow and 1 pixel of extra height.
    this(string, textSize, font, color, 1, 1);
  }

  @Override public void draw(Canvas canvas) {
    // Text position is computed lazily, after the bounds have changed
    if (dirty) {
      layoutNow();
    }

    canvas.drawText(string, textX, textY, textPaint);
  }

  @Override public int getIntrinsicHeight() {
    // Example: text bounds 20 high with a fudge of 1 gives an intrinsic height of 21.
    return Math.round(textBounds.height() + shadowFudge);
  }

  @Override public int getIntrinsicWidth() {
    return textBounds.width();
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override public void setAlpha(int alpha) {
    // Don't support alpha for string drawable.
  }

  @Override public void setColorFilter(ColorFilter cf) {
    // Don't support color filters for string drawable.
  }

  @Override protected void onBoundsChange(Rect b) {
    super.onBoundsChange(b);
    dirty = true;
  }

  private void layoutNow() {
    // Right-aligned and vertically centered within the bounds
    Rect b = getBounds();
    // Computes the baseline. Example: bounds 0..40 with text 20 high and a fudge of 1 gives 40 -
    // 10 - 1 = 29.
    float textY = b.bottom - (b.height() - textBounds.height()) / 2.0F - shadowFudge;
    // Sets the left edge so that the measured text width ends at the right bound.
    float textX = b.right - getIntrinsicWidth();

    this.textX = textX;
    this.textY = textY;

    dirty = false;
  }
}
