/*
 * Draws the source scaled into a size-by-size square clipped to rounded corners, then lays the
 * edge overlay from HoloEdgeBitmapCache on top. The canvas and rounding paint are per thread and
 * reused across calls, so each call resets the paint state it relies on.
 */
package com.squareup.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.core.R;

/**
 * Transforms images to have rounded corners and the holo border on the edges, suitable for use as an user avatar.
 */
public class RoundedCornerTransform2 implements Transformation2 {

  private final int size;
  private final Resources resources;
  private final float cornerRadius;
  private final boolean recycleSource;
  private static final Paint bitmapPaint  = new Paint(Paint.FILTER_BITMAP_FLAG);
  private static ThreadLocal<Paint> roundPaint = new ThreadLocal<Paint>() {
    @Override
    protected Paint initialValue() {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      // Only this paint's alpha matters: under SRC_IN the later bitmap draw keeps the source
      // pixels and takes coverage from this shape.
      paint.setColor(0xFFFF0000);
      return paint;
    }
  };
  private static ThreadLocal<Canvas> threadCanvas = new ThreadLocal<Canvas>() {
    @Override
    protected Canvas initialValue() {
      return new Canvas();
    }
  };

  public RoundedCornerTransform2(int size, Resources resources) {
    this(size, resources, true);
  }

  public RoundedCornerTransform2(int size, Resources resources, boolean recycleSource) {
    this.resources = resources;
    this.size = size;
    this.recycleSource = recycleSource;
    this.cornerRadius = resources.getDimension(R.dimen.holo_rounded_corner_radius);
  }

  @Override
  public Bitmap transform(Bitmap source) {
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

    Canvas canvas = threadCanvas.get();
    canvas.setBitmap(output);

    Paint paint = roundPaint.get();
    // Clears the SRC_IN mode that a previous call on this thread left on the shared paint, so the
    // mask is drawn plainly.
    paint.setXfermode(null);

    RectF dest = new RectF(0,0, size, size);
    canvas.drawRoundRect(dest, cornerRadius, cornerRadius, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    // The whole source is stretched into dest, so a non-square source is distorted rather than
    // cropped.
    Rect srcRect = new Rect(0,0, source.getWidth(), source.getHeight());

    canvas.drawBitmap(source, srcRect, dest, paint);

    Bitmap overlay = HoloEdgeBitmapCache.getEdgeBitmap(resources, size, size);
    canvas.drawBitmap(overlay, 0, 0, bitmapPaint);
    
    // Defaults to true through the two-argument constructor; after this the source bitmap must not
    // be used.
    if (recycleSource) {
      source.recycle();
    }

    return output;
  }
}
