/*
 * Paints a rounded progress bar inside the drawable bounds, reading max and progress from the
 * bound ProgressBar on each draw. Layers are stacked in order: gradient channel, highlight line,
 * outline, top shadow, faint bottom shadow, then the meter. Each path class derives a corner
 * radius of (height - 3) / 2 from the bounds, so the ends are semicircles; bounds 15 px tall give
 * radius 6.
 */
package com.squareup.history;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.squareup.widgets.GradientShader;

public class PaymentHistoryProgressDrawable extends Drawable {
  private Paint highlightColor;
  private Paint foregroundColor;
  private Paint shadowColor;
  private Paint lightShadowColor;
  private final ProgressBar boundComponent;

  private static final int LIGHT_SHADOW_COLOR = 0x20000000;
  private static final int HIGHLIGHT_COLOR = 0x80ffffff;
  private static final int FOREGROUND_COLOR = 0xffffffff;
  private static final int SHADOW_COLOR = 0xa0000000;
  private static final int INSET_CHANNEL_COLOR_START = 0x90000000;
  private static final int INSET_CHANNEL_COLOR_END = 0x30000000;

  /**
   * Paints are made once here and reused. Only the gradient paint is rebuilt per draw, since its
   * shader depends on the bounds height.
   */
  public PaymentHistoryProgressDrawable(ProgressBar boundComponent) {
    this.boundComponent = boundComponent;
    highlightColor = createPaint(HIGHLIGHT_COLOR, Paint.Style.STROKE);
    foregroundColor = createPaint(FOREGROUND_COLOR, Paint.Style.FILL_AND_STROKE);
    shadowColor = createPaint(SHADOW_COLOR, Style.STROKE);
    lightShadowColor = createPaint(LIGHT_SHADOW_COLOR, Style.STROKE);
  }

  private Paint createPaint(int color, Style style) {
    Paint p = new Paint();
    p.setColor(color);
    p.setAntiAlias(true);
    p.setStyle(style);
    return p;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();

    // Background of progress bar.
    Paint pb = createPaint(INSET_CHANNEL_COLOR_START, Style.FILL_AND_STROKE);
    // The gradient spans y 0 to height - 2, going from the start color to the end color.
    pb.setShader(
        new GradientShader(0, bounds.height() - 2, INSET_CHANNEL_COLOR_START,
                           INSET_CHANNEL_COLOR_END));
    Path backgroundPath = new BackgroundPath(bounds, 0);
    canvas.drawPath(backgroundPath, pb);

    // Progress meter highlight.
    Path highlightPath = new HighlightPath(bounds);
    canvas.drawPath(highlightPath, highlightColor);

    // Progress meter outerline.
    Path outlinePath = new BackgroundPath(bounds, 0.5f);
    // The same rounded rect as the channel, with its bottom lowered by half a pixel, stroked to
    // outline it.
    canvas.drawPath(outlinePath, shadowColor);

    // Progress meter drop shadow.
    Path shadowPath = new ShadowPath(bounds);
    canvas.drawPath(shadowPath, shadowColor);

    // Other drop shadow.
    canvas.drawPath(new ProgressMeterShadowPath(bounds), lightShadowColor);

    // Foreground of progress bar.
    float max = boundComponent.getMax();
    float current = boundComponent.getProgress();
    float percentage = 0;
    // Percentage stays 0 when max or progress is not positive, which also avoids dividing by zero.
    // With max 100, progress 30 and width 200, the meter is 60 px long.
    if (max > 0 && current > 0) percentage = current / max;
    float progressBarLength = percentage * bounds.width();
    // Lengths of 2 px or less are skipped: the meter rect runs from left + 2 to left + length - 1,
    // so it would be empty or inverted.
    if (progressBarLength > 2) {
      canvas.drawPath(new ProgressMeterPath(bounds, progressBarLength), foregroundColor);
    }
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  private static class ProgressMeterShadowPath extends Path {
    ProgressMeterShadowPath(Rect bounds) {
      // A line along the bottom at bounds.top + 2 * radius + 0.5 (12.5 for height 15), between the
      // left and right radius insets.
      float meterMargin = bounds.height() - 3;
      float meterRadius = meterMargin / 2;
      float top = bounds.top + meterRadius;
      float left = bounds.left + meterRadius;
      float right = bounds.left + bounds.width() - meterRadius;
      // The + 0.5 for the bottom allows the dropshadow to be "rounded" as it were
      float bottom = top + meterRadius + 0.5f;

      // Draw bottom shadow
      moveTo(left, bottom);
      lineTo(right, bottom);
    }
  }

  private static class BackgroundPath extends Path {
    /**
     * Round rect inset by 1 px on the left, right and top. Its bottom sits at bounds.top + height
     * - 2 plus bottomAdjustment, so height 15 spans y 1 to 13 below the top.
     */
    BackgroundPath(Rect bounds, float bottomAdjustment) {
      float meterMargin = bounds.height() - 3;
      float meterRadius = meterMargin / 2;
      float top = bounds.top + meterRadius + 1;

      RectF progressBarRect = new RectF();
      progressBarRect.left = bounds.left + 1;
      progressBarRect.right = bounds.left + bounds.width() - 1;
      progressBarRect.top = top - meterRadius;
      progressBarRect.bottom = top + meterRadius + bottomAdjustment;
      addRoundRect(progressBarRect, meterRadius, meterRadius, Path.Direction.CW);
    }
  }

  private static class HighlightPath extends Path {
    /**
     * The line runs at bottom + 1, which works out to bounds.top + height, the bottom edge. The
     * quarter arcs from 90 to 180 and from 0 to 90 degrees round its lower-left and lower-right
     * ends.
     */
    HighlightPath(Rect bounds) {
      float meterMargin = bounds.height() - 3;
      float meterRadius = meterMargin / 2;
      float top = bounds.top + meterRadius + 2;
      float left = bounds.left + meterRadius + 1;
      float right = bounds.left + bounds.width() - 1 - meterRadius;
      float bottom = top + meterRadius;

      moveTo(left - 1, bottom + 1);
      lineTo(right + 1, bottom + 1);
      lineTo(left - 1, bottom + 1);

      // Rounded ends of the highlight.
      RectF rect = new RectF();
      rect.left = left - meterRadius + 0.5f;
      rect.right = left + 5.5f;
      rect.top = top - 2;
      rect.bottom = bottom;
      addArc(rect, 90, 90);
      rect.left = right - 5.5f;
      rect.right = right + meterRadius - 0.5f;
      addArc(rect, 0, 90);
    }
  }

  private static class ShadowPath extends Path {
    /**
     * A line along the top edge of the bounds between the radius insets. The quarter arcs from 180
     * to 270 and from 270 to 360 degrees round the upper-left and upper-right corners.
     */
    ShadowPath(Rect bounds) {
      float meterMargin = bounds.height() - 3;
      float meterRadius = meterMargin / 2;
      float top = bounds.top + meterRadius + 1;
      float left = bounds.left + meterRadius + 1;
      float right = bounds.left + bounds.width() - 1 - meterRadius;

      // Draw top shadow
      moveTo(left, bounds.top);
      lineTo(right, bounds.top);
      lineTo(left, bounds.top);
      RectF rect = new RectF();
      rect.left = left - meterRadius;
      rect.right = left + 8;
      rect.top = bounds.top;
      rect.bottom = top + 5;
      addArc(rect, 180, 90);
      rect.left = right - 8;
      rect.right = right + meterRadius;
      addArc(rect, 270, 90);
    }
  }

  private class ProgressMeterPath extends Path {
    /**
     * Uses a radius one smaller than the other paths and a 2 px inset, so the meter sits inside
     * the channel: for height 15, radius 5 and y from 2 to 12 below the top.
     */
    ProgressMeterPath(Rect bounds, float progressBarLength) {
      float meterMargin = bounds.height() - 3;
      float meterRadius = meterMargin / 2 - 1;
      float top = bounds.top + meterRadius + 2;
      RectF meterRect = new RectF();
      meterRect.left = bounds.left + 2;
      meterRect.right = bounds.left + progressBarLength - 1;
      meterRect.top = top - meterRadius;
      meterRect.bottom = top + meterRadius;
      addRoundRect(meterRect, meterRadius, meterRadius, Path.Direction.CW);
    }
  }
}
