/*
 * Draws a rounded-corner placeholder tile of one colour, with up to two letters taken from a name
 * centred on it. The constructor fixes the abbreviation and the paints. onBoundsChange must run
 * before draw, because it fills in the background rectangle, the text size and the text position
 * that draw reads. Drawing goes in three layers: the rounded background, then a cached edge bitmap
 * sized to the bounds, then the letters.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.squareup.core.R;
import com.squareup.image.HoloEdgeBitmapCache;
import com.squareup.ui.Fonts;

/**
 * A placeholder image to use when an item has no background image
 * provided.
 */
public class ItemPlaceholder extends Drawable {
  private final Resources r;
  private final float cornerRadius;

  private final String abbreviation;

  private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  private final RectF backgroundBounds = new RectF();
  private float textX;
  private float textY;

  public ItemPlaceholder(Context context, String name, int backgroundColor) {
    r = context.getResources();
    cornerRadius = r.getDimension(R.dimen.holo_rounded_corner_radius);
    // Keeps at most the first two characters and then trims them, so "Coffee" gives "Co", "A tea"
    // gives "A", a one-letter name stays as it is and null gives an empty string.
    abbreviation = (name != null ? name.substring(0, Math.min(2, name.length())).trim() : "");

    backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    backgroundPaint.setStrokeWidth(0);
    backgroundPaint.setColor(backgroundColor);

    textPaint.setColor(r.getColor(R.color.item_placeholder_text));
    // One-pixel offset below
    textPaint.setShadowLayer(0.5f, 0.0f, 1.0f, r.getColor(R.color.item_placeholder_text_shadow));
  }

  public static ItemPlaceholder adhoc(Context context) {
    // Builds a placeholder from the string and background colour in the app resources, for use
    // when there is no item name to abbreviate.
    return new ItemPlaceholder(context, context.getString(R.string.item_placeholder_text),
        context.getResources().getColor(R.color.item_placeholder_background));
  }

  String getAbbreviation() {
    return abbreviation;
  }

  @Override public void draw(Canvas canvas) {
    // backgroundBounds and the text fields are set only in onBoundsChange, so a placeholder drawn
    // before its bounds are set draws an empty rectangle and puts the text at 0,0.
    canvas.drawRoundRect(backgroundBounds, cornerRadius, cornerRadius, backgroundPaint);

    Rect bounds = getBounds();
    Bitmap edge = HoloEdgeBitmapCache.getEdgeBitmap(r,
        bounds.width(), bounds.height());
    // The edge bitmap is drawn at canvas 0,0 with the size of the bounds, not at bounds.left and
    // bounds.top.
    canvas.drawBitmap(edge, 0, 0, null);

    canvas.drawText(abbreviation, textX, textY, textPaint);
  }

  @Override public void setAlpha(int i) {
  }

  @Override public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    backgroundBounds.set(bounds);

    // The text size is fitted to "WW" rather than to the abbreviation, so every placeholder of the
    // same width uses the same size. For example, a 100 px wide tile lets "WW" take up to 95 px.
    int maxWidth = (int) (0.95f * bounds.width());
    Fonts.autoFitText(textPaint, "WW", maxWidth);
    textX = Fonts.getXForCenteredText(abbreviation, textPaint, bounds.left, bounds.right);
    textY = Fonts.getYForCenteredText(textPaint, bounds.top, bounds.bottom);
  }
}
