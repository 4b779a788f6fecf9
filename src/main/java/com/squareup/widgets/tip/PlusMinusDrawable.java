/*
 * Draws a plus or minus sign as filled rectangles in one of three colors, chosen by focus and
 * enabled state. The constructor fixes the sign's length and stroke width and registers one inner
 * State drawable per color. Each State centers its bars in its bounds and first draws them one
 * pixel lower in the highlight color, then draws them again on top in its own color.
 */
package com.squareup.widgets.tip;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/** Provides "+" and "-" drawables for quick tip buttons. */
public class PlusMinusDrawable extends StateListDrawable {

  public enum Type {
    PLUS, MINUS
  }

  private final Type type;
  private final int size;
  private final int strokeWidth;
  private final int highlightWidth = 1;
  private final int highlightColor;

  public PlusMinusDrawable(Type type, int focusedColor, int unfocusedColor, int disabledColor,
      int dimen, int strokeWidth, int highlightColor) {
    this.type = type;
    // The minus bar is 80% of dimen, rounded: dimen 20 gives 16 and dimen 15 gives 12.
    size = (type == Type.PLUS) ? dimen : Math.round(dimen * 0.8f);
    // Give the stroke the same parity as the size so both center on the same pixel grid.
    this.strokeWidth = ((dimen ^ strokeWidth) & 0x01) ^ strokeWidth;
    this.highlightColor = highlightColor;

    // StateListDrawable uses the first entry that matches, so the order matters: focused and
    // enabled, then enabled only, then the empty set, which matches every state and so covers
    // disabled.
    addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled },
        new State(focusedColor));
    addState(new int[] { android.R.attr.state_enabled }, new State(unfocusedColor));
    addState(new int[0], new State(disabledColor));
  }

  private class State extends Drawable {
    private final Paint paint = new Paint();
    private final Paint highlightPaint = new Paint();

    private State(int color) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);

      highlightPaint.setStyle(Paint.Style.FILL);
      highlightPaint.setColor(highlightColor);
    }

    @Override public void draw(Canvas canvas) {
      canvas.save();
      // Drawing the highlight copy one pixel lower leaves a one-pixel strip of it showing below
      // the main bars.
      canvas.translate(0, 1);
      doDraw(canvas, highlightPaint);
      canvas.restore();

      doDraw(canvas, paint);
    }

    private void doDraw(Canvas canvas, Paint paint) {
      final Rect bounds = getBounds();
      // Subtraction binds tighter than the shift, so this is (width - size) / 2, rounded down:
      // width 30 and size 20 put x at left + 5.
      int x = bounds.left + (bounds.width() - size >> 1);
      int y = bounds.top + (bounds.height() - strokeWidth >> 1);
      canvas.drawRect(x, y, x + size, y + strokeWidth, paint);
      // Only the plus sign gets the vertical bar, centered the same way with width and height
      // swapped.
      if (type == Type.PLUS) {
        x = bounds.left + (bounds.width() - strokeWidth >> 1);
        y = bounds.top + (bounds.height() - size >> 1);
        canvas.drawRect(x, y, x + strokeWidth, y + size, paint);
      }
    }

    @Override public void setAlpha(int alpha) {
    }

    @Override public void setColorFilter(ColorFilter cf) {
    }

    @Override public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override public int getIntrinsicHeight() {
      // The extra pixel makes room for the offset highlight under the bars.
      return size + highlightWidth;
    }

    @Override public int getIntrinsicWidth() {
      return size;
    }

    @Override public boolean isStateful() {
      return true;
    }
  }
}
