/*
 * Drawable that paints its bounds as a filled and stroked rectangle in the light background
 * colour, with a black shadow offset one unit down. The painted rectangle is kept inset from the
 * bounds, and matching padding is reported to the host view. Alpha and colour filter requests are
 * ignored.
 */
package com.squareup.cardcase.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.squareup.cardcase.R;

public class LightSectionBackground extends Drawable {
  private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF drawRect = new RectF();

  public LightSectionBackground(Resources resources) {
    backgroundPaint.setColor(resources.getColor(R.color.background_light));
    backgroundPaint.setStrokeMiter(1);
    backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    // This stroke width drives both the inset in onBoundsChange and the padding in getPadding.
    backgroundPaint.setStrokeWidth(4);
    backgroundPaint.setShadowLayer(1, 0, 1, 0xFF000000);
  }

  @Override public void draw(Canvas canvas) {
    canvas.drawRect(drawRect, backgroundPaint);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    drawRect.set(bounds);
    // A stroke is centred on the edge, so insetting by the full width of 4 leaves 2 pixels of the
    // stroke inside the rectangle. Bounds 0..100 become 4..96, and the stroke reaches 2..98,
    // leaving a margin for the shadow.
    drawRect.inset(backgroundPaint.getStrokeWidth(), backgroundPaint.getStrokeWidth());
    super.onBoundsChange(bounds);
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    // Translucent because the inset margin and the shadow leave parts of the bounds uncovered.
    return PixelFormat.TRANSLUCENT;
  }

  @Override public boolean getPadding(Rect padding) {
    // Half the stroke width, rounded: 4 / 2 + 0.5 = 2.5, which truncates to 2 on every side.
    int p = (int) (backgroundPaint.getStrokeWidth() / 2 + 0.5f);
    padding.set(p, p, p, p);
    return true;
  }
}
