package com.squareup.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

/** Helper methods for using TextViews and TextPaints. */
public class Fonts {
  /**
   * Compute the X value for centered text
   */
  public static float getXForCenteredText(String text, TextPaint textPaint, RectF bounds) {
    return getXForCenteredText(text, textPaint, bounds.left, bounds.right);
  }

  public static float getXForCenteredText(String text, TextPaint textPaint, float left, float right) {
    float textWidth = textPaint.measureText(text);
    float delta = right - left - textWidth;
    return delta / 2 + left;
  }

  /**
   * Compute the Y value for text that is vertically centered and baseline aligned within the given bounds.
   */
  public static float getYForCenteredText(TextPaint textPaint, RectF bounds) {
    return getYForCenteredText(textPaint, bounds.top, bounds.bottom);
  }

  public static float getYForCenteredText(TextPaint textPaint, float top, float bottom) {
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    // Centers the full ascent-to-descent box, then returns its baseline. Example: top -20, bottom
    // 5, bounds 0..100 gives 50 + 12.5 - 5 = 57.5.
    return (top + bottom) / 2 + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
  }

  /**
   * Draws text horizontally centered and vertically centered, baseline-aligned.
   */
  public static void drawTextCentered(Canvas canvas, String text, TextPaint textPaint, RectF bounds) {
    drawTextCentered(canvas, text, textPaint, bounds.left, bounds.top, bounds.right, bounds.bottom);
  }

  public static void drawTextCentered(Canvas canvas, String text, TextPaint textPaint, float left, float top, float right, float bottom) {
    float x = getXForCenteredText(text, textPaint, left, right);
    float y = getYForCenteredText(textPaint, top, bottom);
    canvas.drawText(text, x, y, textPaint);
  }

  /** Auto-scale the paint's text size so the given text is the given pixel width.
   * @param textPaint The textPaint to adjust.
   * @param text Text to use for measuring the width.
   * @param desiredWidth Pixel width in which the text should fit.
   */
  public static void autoFitText(TextPaint textPaint, String text, int desiredWidth) {
    // A width of 0 or less leaves the paint untouched.
    if (desiredWidth > 0) {
      float initialTextWidth = textPaint.measureText(text);
      if (initialTextWidth > 0 && initialTextWidth != desiredWidth) {
        // Shrink if the text is too wide, grow otherwise, until the width reaches desiredWidth.
        boolean monotonicProperty = initialTextWidth > desiredWidth;
        // Steps of a quarter pixel; the loop ends at the first size that crosses desiredWidth, so
        // a shrink fits and a grow may slightly exceed it.
        float delta = monotonicProperty ? -0.25f : 0.25f;
        float newTextSize = textPaint.getTextSize();
        // Ends only once the width crosses desiredWidth; text that measures zero wide, such as
        // empty text, never reaches this loop.
        while (true) {
          newTextSize += delta;
          textPaint.setTextSize(newTextSize);
          float newTextWidth = textPaint.measureText(text);

          if (monotonicProperty ? newTextWidth <= desiredWidth : newTextWidth >= desiredWidth) {
            break;
          }
        }
      }
    }
  }
}
