/*
 * Reads only the gravity attribute at construction. onDraw places the bitmap at the top-left of
 * the padded area, moves it to the right or bottom edge when gravity asks, and then adds the
 * caller's left and top offset. Both setters invalidate, so the next draw uses the new values.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A simple image view that supports `android:gravity`.  It extends {@link View} and draws
 * its bitmap unscaled.
 */
public class DumbImageView extends View {
  /**
   * Holds one attribute, which is why the value is read back at index 0.
   */
  private static final int[] ATTRS = new int[]{ android.R.attr.gravity };

  private Bitmap bitmap;
  private final int gravity;
  private final Paint paint = new Paint();
  private float left = 0;
  private float top = 0;

  public DumbImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray array = context.obtainStyledAttributes(attrs, ATTRS);
    // A missing attribute gives 0, which matches neither RIGHT nor BOTTOM, so the bitmap stays at
    // the top-left.
    gravity = array.getInt(0, 0);
    array.recycle();
  }

  public void setImageBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
    invalidate();
  }

  public void setLeftAndTop(float left, float top) {
    this.left = left;
    this.top = top;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (bitmap != null) {
      int dx = 0;
      int dy = 0;
      // Only RIGHT and BOTTOM move the bitmap; any other gravity leaves the shift at 0. For
      // example, a 200-wide view with a 150-wide bitmap gives dx = 50.
      if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
        dx = getWidth() - bitmap.getWidth();
      }
      if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
        dy = getHeight() - bitmap.getHeight();
      }

      // The save and restore pair keeps the padding and gravity translations from leaking into
      // anything drawn on this canvas afterwards.
      canvas.save();
      canvas.translate(getPaddingLeft(), getPaddingTop());
      canvas.translate(dx, dy);
      canvas.drawBitmap(bitmap, left, top, paint);
      canvas.restore();
    }
  }
}
