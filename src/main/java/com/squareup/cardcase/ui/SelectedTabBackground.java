/*
 * Drawable for a selected tab: the given color overlaid with a noise texture, darkened toward
 * black by a radial gradient. The noise shader is built once from a shared bitmap. The gradient
 * and the composite shader are rebuilt on each draw because they depend on the current bounds.
 * Alpha and color filters are ignored, and the drawable always reports itself as opaque.
 */
package com.squareup.cardcase.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.squareup.cardcase.R;
import com.squareup.ui.Bitmaps;

public class SelectedTabBackground extends Drawable {

  private final int color;
  private final Shader noiseShader;
  /**
   * A single paint is reused across draws, and only its shader is swapped each time.
   */
  private final android.graphics.Paint texturePaint = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);

  public SelectedTabBackground(Resources resources, int color) {
    this.color = color;

    Bitmap noise = Bitmaps.getSharedBitmap(resources, R.drawable.core_noise);
    noiseShader = new BitmapShader(noise, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
  }

  @Override public void draw(android.graphics.Canvas canvas) {
    canvas.drawColor(color);
    if (color == android.R.color.transparent) return;

    Rect bounds = getBounds();
    // The gradient is centered in the bounds with a radius of twice the right edge. It runs from
    // the tab color at the center to opaque black.
    Shader gradient = new RadialGradient(bounds.centerX(), bounds.centerY(), bounds.right * 2,
        color, 0xFF000000, Shader.TileMode.CLAMP);
    // With SRC_OUT, the gradient is kept only where the noise texture is transparent, so the noise
    // shows as gaps in the shading.
    Shader composite = new ComposeShader(noiseShader, gradient, PorterDuff.Mode.SRC_OUT);
    texturePaint.setShader(composite);
    canvas.drawPaint(texturePaint);
  }

  @Override public void setAlpha(int alpha) {
    // Nothing to do.
  }

  @Override public void setColorFilter(ColorFilter cf) {
    // Nothing to do.
  }

  @Override public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
