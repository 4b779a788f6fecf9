/*
 * Draws a rounded-rectangle outline into a new ARGB bitmap and keeps it in a static map by width
 * and height. Every caller asking for a given size shares that one bitmap for the life of the
 * process. Lookup and creation both happen under the class lock.
 */
package com.squareup.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.core.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds and keeps, one per size, the overlay drawn over avatars and placeholders: a thin
 * rounded-corner border in the Holo style, transparent inside. Safe to call from any thread.
 */
public final class HoloEdgeBitmapCache {

  /** Border color: black at 25% alpha. */
  private static final int EDGE_COLOR = 0x40000000;

  private static final Map<Long, Bitmap> edges = new HashMap<Long, Bitmap>();

  private HoloEdgeBitmapCache() {
  }

  /**
   * Returns the shared edge bitmap of the given size; callers draw it and must not recycle it.
   * A size below one pixel gives a one-pixel bitmap.
   */
  public static synchronized Bitmap getEdgeBitmap(Resources resources, int width, int height) {
    width = Math.max(1, width);
    height = Math.max(1, height);
    // Width goes in the high 32 bits and height in the low ones; both are at least 1, so the
    // height cannot sign-extend. Example: 2 by 3 gives 0x0000000200000003.
    Long key = ((long) width << 32) | height;
    Bitmap edge = edges.get(key);
    if (edge == null) {
      edge = createEdge(resources, width, height);
      edges.put(key, edge);
    }
    return edge;
  }

  private static Bitmap createEdge(Resources resources, int width, int height) {
    Bitmap edge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    float radius = resources.getDimension(R.dimen.holo_rounded_corner_radius);

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    // A one-pixel stroke matches the half-pixel inset below.
    paint.setStrokeWidth(1);
    paint.setColor(EDGE_COLOR);

    // Inset by half the stroke so the whole line falls inside the bitmap.
    RectF rect = new RectF(0.5f, 0.5f, width - 0.5f, height - 0.5f);
    new Canvas(edge).drawRoundRect(rect, radius, radius, paint);
    return edge;
  }
}
