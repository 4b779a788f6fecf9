/*
 * Draws a paper background: a noise texture with a highlight gradient, outlined by a border.
 * onBoundsChange places the texture one pixel inside the bounds, and draw paints the texture first
 * and then strokes the border over its edge.
 */
package com.squareup.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.core.R;

/**
 * Paper texture background.
 */
@Singleton public class Paper extends Drawable {
  private final Rect border = new Rect();
  private final Rect paperBounds = new Rect();

  private final Paint borderPaint = new Paint();
  private final Drawable paperTexture;

  @Inject Paper(Resources resources) {
    paperTexture = PaperTextures.cornerHightlightPaper();
    borderPaint.setColor(resources.getColor(R.color.paper_border));
    // A 2 px stroke centred on the outer rectangle reaches one pixel inward, which covers the
    // one-pixel inset around the texture.
    borderPaint.setStrokeWidth(2);
    borderPaint.setStyle(Paint.Style.STROKE);
  }

  @Override protected void onBoundsChange(Rect bounds) {
    // For example, bounds of 0,0,100,50 give a texture area of 1,1,99,49.
    paperBounds.set(bounds.left + 1, bounds.top + 1,
        bounds.right - 1, bounds.bottom - 1);
    border.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
    paperTexture.setBounds(paperBounds);
    super.onBoundsChange(bounds);
  }

  @Override public void draw(Canvas canvas) {
    paperTexture.draw(canvas);
    canvas.drawRect(border, borderPaint);
  }

  @Override public void setAlpha(int i) {
  }

  @Override public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
