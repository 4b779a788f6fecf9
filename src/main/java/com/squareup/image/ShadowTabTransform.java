/*
 * Places the source on a white card inset from its edges, with a curved, blurred shadow beneath,
 * in a new bitmap of the source's size. The paints and path are per instance and rebuilt on each
 * call.
 */
package com.squareup.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Transforms images to have a shadow at the bottom, suitable for use as a group
 * or tab logo.
 */
public class ShadowTabTransform implements Transformation2 {

  private static final float MIN_SHADOW_SIZE = 3f;

  private static final float EDGE_DIVISOR = 14f;
  private static final float SHADOW_DIVISOR = 45f;
  private static final int SHADOW_COLOR = 0x80000000;

  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Path shadowPath = new Path();

  public ShadowTabTransform() {
    fillPaint.setColor(Color.WHITE);
    fillPaint.setStyle(Paint.Style.FILL);

    shadowPaint.setColor(SHADOW_COLOR);
    shadowPaint.setStyle(Paint.Style.FILL);
  }

  @Override
  public Bitmap transform(Bitmap source) {
    // The width sizes both axes, so the layout assumes a square source.
    int size = source.getWidth();
    float border = size / EDGE_DIVISOR;
    // All four fields hold the same inset; right and bottom are read below as distances from the
    // far edges, not as coordinates.
    RectF innerRect = new RectF(border, border, border, border);

    float shadowSize = size / (EDGE_DIVISOR * 2.0f);
    // For size 140: border is 10, shadowSize 5, outerRect spans 5 to 135, destRect 10 to 130, and
    // innerShadowSize is max(3.11, 3) = 3.11.
    RectF outerRect = new RectF(innerRect.left - shadowSize, innerRect.top - shadowSize,
        size - innerRect.right + shadowSize, size - innerRect.bottom + shadowSize);

    float innerShadowSize = Math.max(size / SHADOW_DIVISOR, MIN_SHADOW_SIZE);
    float padding = innerShadowSize / 2.0f;
    // Uses a blur radius of innerShadowSize and a downward offset of half that, so the shadow
    // shows mostly below the card.
    shadowPaint.setShadowLayer(innerShadowSize, 0, padding, SHADOW_COLOR);

    shadowPath.reset();
    shadowPath.moveTo(outerRect.left + padding, outerRect.top + 1);
    shadowPath.lineTo(outerRect.right - padding, outerRect.top + 1);
    shadowPath.lineTo(outerRect.right - MIN_SHADOW_SIZE, outerRect.bottom - 2);

    float controlPadWidth = (outerRect.right - outerRect.left) / 4.0f;
    // The control points sit higher than the end points, so the shadow's bottom edge curves up in
    // the middle and is deepest at the corners.
    shadowPath.cubicTo(
        outerRect.right - controlPadWidth, outerRect.bottom - innerShadowSize,
        outerRect.left + controlPadWidth, outerRect.bottom - innerShadowSize,
        outerRect.left + MIN_SHADOW_SIZE, outerRect.bottom - 2);

    shadowPath.close();

    Rect srcRect = new Rect();
    srcRect.set(0, 0, source.getWidth(), source.getHeight());

    Rect destRect = new Rect((int) innerRect.left, (int) innerRect.top,
        size - (int) innerRect.right, size - (int) innerRect.bottom);

    Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    // Drawn first, so the white rect covers the path itself and only the blurred, offset shadow
    // beyond it stays visible.
    canvas.drawPath(shadowPath, shadowPaint);
    canvas.drawRect(outerRect, fillPaint);
    canvas.drawBitmap(source, srcRect, destRect, null);

    return output;
  }
}
