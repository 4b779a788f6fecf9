/*
 * Drawable that fills its bounds with one color and then paints a mirrored noise texture over it.
 * Alpha and color filters are ignored, and it always reports itself as opaque.
 */
package com.squareup.cardcase.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.squareup.cardcase.R;
import com.squareup.ui.Bitmaps;

/** A solid color background overlaid with a noise texture. */
public class SimpleTabBackground extends Drawable {
  private final int color;
  private final android.graphics.Paint texturePaint = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);

  public SimpleTabBackground(Resources res, int color) {
    this.color = color;

    Bitmap noise = Bitmaps.getSharedBitmap(res, R.drawable.core_noise);
    // MIRROR tiling flips alternate copies of the bitmap, so the texture edges match up wherever
    // they meet.
    Shader noiseShader = new BitmapShader(noise, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    // The shader is set once here because, unlike the selected background, nothing in it depends
    // on the bounds.
    texturePaint.setShader(noiseShader);
  }

  @Override public void draw(android.graphics.Canvas canvas) {
    canvas.drawColor(color);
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
