/*
 * Draws one child icon, by default a bold text drawable built from the field-error string, size
 * and color resources, pinned to the right edge of its own bounds. The child's bounds are
 * recomputed whenever this drawable's bounds change, inset from the right by a padding resource
 * and spanning the full height.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.squareup.core.R;

public class FieldErrorDrawable extends Drawable {

  private final Drawable child;
  private final float rightPad;

  private static Drawable createDefaultIcon(Resources resources) {
    StringDrawable drawable = new StringDrawable(
        resources.getString(R.string.field_validation_error),
        resources.getDimension(R.dimen.field_error_text_size),
        Typeface.DEFAULT_BOLD,
        resources.getColor(R.color.field_error_indicator)
    );
    return drawable;
  }

  public FieldErrorDrawable(Context context) {
    this(context, createDefaultIcon(context.getResources()));
  }

  public FieldErrorDrawable(Context context, Drawable icon) {
    Resources resources = context.getResources();
    rightPad = resources.getDimension(R.dimen.field_error_right_pad);
    this.child = icon;
  }

  @Override public void draw(Canvas canvas) {
    child.draw(canvas);
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // With bounds.right 200, an icon 20 wide and rightPad 8, the child spans 172 to 192
    // horizontally.
    int left = Math.round(bounds.right - child.getIntrinsicWidth() - rightPad);
    int right = bounds.right - Math.round(rightPad);
    child.setBounds(left, bounds.top, right, bounds.bottom);
  }
}
