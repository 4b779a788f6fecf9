/*
 * Draws the separator drawable across the full width at every row-height step down its bounds, so
 * empty receipt rows appear below the real content. Alpha and color filter calls have no effect,
 * and it reports itself as translucent.
 */
package com.squareup.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.squareup.core.R;

/**
 * Paints empty separator lines to mock receipt paper along a transaction after
 * the end of the real text.
 */
public class ExtraTransactionLinesDrawable extends Drawable {

  private final float interval;
  private Drawable separatorLine;

  public ExtraTransactionLinesDrawable(Resources resources) {
    interval = resources.getDimension(R.dimen.receipt_detail_item_row_height);
    separatorLine = resources.getDrawable(R.drawable.abs__list_divider_holo_light);
  }

  @Override public void draw(Canvas canvas) {
    Rect vert = getBounds();
    float lineBottom = vert.top + interval;
    // The first line sits one interval below the top, and a line is drawn while its top edge is
    // still within the bounds: with top 0, bottom 100 and interval 30, lines start at 30, 60 and
    // 90.
    while (lineBottom <= vert.bottom) {
      separatorLine.setBounds(vert.left, (int) lineBottom, vert.right,
          (int) lineBottom + separatorLine.getIntrinsicHeight());
      separatorLine.draw(canvas);
      lineBottom += interval;
    }
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
