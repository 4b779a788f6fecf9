/*
 * Fills its bounds with a tiled noise bitmap taken from a PaperColor and, when a shader factory is
 * given, paints a highlight shader over it. The highlight shader is built again from the current
 * width and height each time it is drawn.
 */
package com.squareup.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

class PaperTexture extends Drawable {
  private final Paint bitmapPaint = new Paint();
  private final Paint highlightPaint;
  private final ShapeDrawable.ShaderFactory highlight;

  PaperTexture(PaperColor paperColor, ShapeDrawable.ShaderFactory highlight) {
    Bitmap bitmap = paperColor.getNoise().getBitmap();
    bitmapPaint.setShader(
        new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    this.highlight = highlight;
    // The highlight paint exists only when there is a highlight factory, and draw checks highlight
    // before using it.
    this.highlightPaint = highlight == null ? null : new Paint();
  }

  @Override public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    canvas.drawRect(getBounds(), bitmapPaint);
    if (highlight != null) {
      highlightPaint.setShader(highlight.resize(bounds.width(), bounds.height()));
      canvas.drawRect(bounds, highlightPaint);
    }
  }

  @Override public void setAlpha(int i) {
  }

  @Override public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
