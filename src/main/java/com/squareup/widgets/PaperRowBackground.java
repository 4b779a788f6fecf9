/*
 * Draws a list row background made of flat paper with a pencil divider line along the bottom.
 * Changing the bounds only sets a dirty flag. The next draw then lays out the paper and the
 * divider from the current bounds and clears the flag. getPadding keeps the row's content below
 * the top padding and above the divider.
 */
package com.squareup.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.squareup.core.R;

public class PaperRowBackground extends Drawable {
  private final Drawable paper;
  private final Drawable pencilLine;
  private int dividerLeft;
  private int dividerRight;
  private int dividerY;
  private int bottomPadding;
  private int topPadding;
  /**
   * Starts as true so that the first draw lays out both drawables even if onBoundsChange never
   * ran.
   */
  private boolean dirty = true;

  public PaperRowBackground(Resources r) {
    paper = r.getDrawable(R.drawable.core_flat_paper);
    pencilLine = r.getDrawable(R.drawable.core_horizontal_pencil);
    bottomPadding = r.getDimensionPixelSize(R.dimen.payment_history_row_padding_bottom);
    topPadding = r.getDimensionPixelSize(R.dimen.payment_history_row_padding_top);
  }

  @Override public boolean getPadding(Rect padding) {
    padding.left = 0;
    padding.top = topPadding;
    padding.right = 0;
    // The bottom padding reserves the pencil line's height plus the row padding, so content never
    // overlaps the divider.
    padding.bottom = pencilLine.getIntrinsicHeight() + bottomPadding;
    return true;
  }

  @Override protected void onBoundsChange(Rect bounds) {
    dirty = true;
  }

  @Override public void draw(Canvas canvas) {
    if (dirty) {
      Rect bounds = getBounds();
      paper.setBounds(bounds);
      dividerLeft = bounds.left;
      dividerRight = bounds.right;
      int pencilHeight = pencilLine.getIntrinsicHeight();
      // Leave one pixel of paper below the pencil line.
      dividerY = bounds.bottom - pencilHeight - 1;
      pencilLine.setBounds(dividerLeft, dividerY, dividerRight, dividerY+pencilHeight);
      dirty = false;
    }
    paper.draw(canvas);
    pencilLine.draw(canvas);
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
