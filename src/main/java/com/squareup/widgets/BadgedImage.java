/*
 * Custom view that draws an image centred in its padded area, with a badge drawable overlapping
 * its bottom-right corner. Either drawable comes from style attributes or is swapped by resource
 * id. Each is scaled down proportionally when it is wider than its configured maximum. Measurement
 * sizes the view around the scaled image plus the badge offsets, and onDraw recomputes bounds and
 * translation matrices whenever a setter or a new measure pass has set the dirty flag.
 */
package com.squareup.widgets;

import static java.lang.Math.max;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.core.R;

public class BadgedImage extends View {
  private Drawable image;
  private Drawable badge;
  private int maxWidth;
  private int maxBadgeWidth;
  private final Matrix imageMatrix = new Matrix();
  private final Matrix badgeMatrix = new Matrix();
  private int badgeOffsetX;
  private int badgeOffsetY;
  private boolean dirty = true;

  public BadgedImage(Context context) {
    this(context, null);
  }

  public BadgedImage(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.badgedImageStyle);
  }

  public BadgedImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgedImage, 0, R.style.BadgedImage);

    // Indices into R.styleable.BadgedImage.
    badgeOffsetX = a.getDimensionPixelSize(0, 0);
    badgeOffsetY = a.getDimensionPixelSize(1, 0);
    image = a.getDrawable(2);
    badge = a.getDrawable(3);
    maxWidth = a.getDimensionPixelSize(4, Integer.MAX_VALUE);
    maxBadgeWidth = a.getDimensionPixelSize(5, Integer.MAX_VALUE);
    a.recycle();
  }

  /**
   * Passing -1 removes the badge. The badge plays no part in measurement, so invalidating is
   * enough here, unlike setImage, which also requests layout.
   */
  public void setBadge(int resId) {
    if (resId == -1) {
      badge = null;
    } else {
      badge = getResources().getDrawable(resId);
    }
    dirty = true;
    invalidate();
  }

  public void setImage(int resId) {
    if (resId == -1) {
      image = null;
    } else {
      image = getResources().getDrawable(resId);
    }
    dirty = true;
    requestLayout();
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (dirty) computeLocations();
    draw(canvas, image, imageMatrix);
    draw(canvas, badge, badgeMatrix);
  }

  private void draw(Canvas canvas, Drawable drawable, Matrix matrix) {
    if (drawable == null) return;
    int restore = canvas.save();
    canvas.concat(matrix);
    drawable.draw(canvas);
    canvas.restoreToCount(restore);
  }

  /**
   * Scaling keeps the aspect ratio: a 200x150 image with maxWidth 100 gets scale 2 and becomes
   * 100x75.
   */
  private void computeLocations() {
    dirty = false;
    int badgeWidth = 0;
    int badgeHeight = 0;
    if (badge != null) {
      badgeWidth = max(0, badge.getIntrinsicWidth());
      badgeHeight = max(0, badge.getIntrinsicHeight());
      if (badgeWidth > maxBadgeWidth) {
        float scale = badgeWidth / (float) maxBadgeWidth;
        badgeWidth = maxBadgeWidth;
        badgeHeight = (int) (badgeHeight / scale);
      }
      badge.setBounds(0, 0, badgeWidth, badgeHeight);
    }

    int w = 0;
    int h = 0;

    if (image != null) {
      w = max(0, image.getIntrinsicWidth());
      h = max(0, image.getIntrinsicHeight());
      if (w > maxWidth) {
        float scale = w / (float) maxWidth;
        w = maxWidth;
        h = (int) (h / scale);
      }
      image.setBounds(0, 0, w, h);
    }

    int cw = getWidth() - getPaddingLeft() - getPaddingRight();
    // The badge's horizontal offset counts as part of the content width, so the image and the
    // offset are centred together.
    float centerX = getPaddingLeft() + (cw - (w + badgeOffsetX)) / 2f;
    int ch = getHeight() - getPaddingTop() - getPaddingBottom();
    float centerY = getPaddingTop() + (ch - h) / 2f;

    imageMatrix.setTranslate(centerX, centerY);

    // Places the badge so its right and bottom edges sit badgeOffsetX and badgeOffsetY past the
    // image's right and bottom edges.
    float px = centerX + w - (badgeWidth - badgeOffsetX);
    float py = centerY + h - (badgeHeight - badgeOffsetY);
    badgeMatrix.setTranslate(px, py);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A new measure pass can change the size, so locations are recomputed at the next draw.
    dirty = true;
    int w = 0;
    int h = 0;

    if (image != null) {
      w = max(0, image.getIntrinsicWidth());
      h = max(0, image.getIntrinsicHeight());
      if (w > maxWidth) {
        float scale = w / (float) maxWidth;
        w = maxWidth;
        h = (int) (h / scale);
      }
    }

    int desiredWidth = getPaddingLeft() + getPaddingRight() + w + badgeOffsetX;
    // The image is centred vertically without room for the badge, so a badge sticking badgeOffsetY
    // out below fits only if the margin is that large on both sides. Horizontally the offset is
    // already part of the centred width, so it is added once.
    int desiredHeight = getPaddingTop() + getPaddingBottom() + h + (badgeOffsetY << 1);
    desiredWidth = max(desiredWidth, getSuggestedMinimumWidth());
    desiredHeight = max(desiredHeight, getSuggestedMinimumHeight());
    setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
  }
}
