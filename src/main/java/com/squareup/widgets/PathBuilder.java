/*
 * Collects outline settings through chained setters and turns them into an Android Path in
 * build(). The path starts at the bottom-left and goes up the left edge, across the top, down the
 * right edge and back along the bottom. An edge marked open is skipped with moveTo rather than
 * drawn, and a corner is rounded only when its style is not SQUARE and neither adjacent edge is
 * open. setBounds must be called before build() or buildAndDraw(), since build() reads the bounds
 * fields directly. The finished path is then shifted down by yOffset.
 */
package com.squareup.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Builds a {@link Path} with optional rounded corners. */
public class PathBuilder {
  public enum Corner {
    TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT;

    public boolean onLeft() {
      return this == TOP_LEFT || this == BOTTOM_LEFT;
    }

    public boolean onRight() {
      return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }
  }

  private enum CornerStyle {
    SQUARE, ROUND
  }

  /**
   * Indexed by Corner.ordinal(); the no-argument constructor sets every slot to SQUARE.
   */
  private final CornerStyle[] cornerStyles = new CornerStyle[Corner.values().length];
  private RectF bounds;
  private float cornerRadius;
  private float bottomMargin;
  private float borderWidth;
  private float yOffset;
  private boolean openOnBottom;
  private boolean openOnLeft;
  private boolean openOnRight;
  private boolean openOnTop;

  public PathBuilder() {
    square(Corner.values());
  }

  /**
   * The bounds RectF is shared with copyOf rather than copied, so changing it in place affects
   * both builders.
   */
  public PathBuilder(PathBuilder copyOf) {
    this.bounds = copyOf.bounds;
    this.cornerRadius = copyOf.cornerRadius;
    this.bottomMargin = copyOf.bottomMargin;
    this.borderWidth = copyOf.borderWidth;
    this.yOffset = copyOf.yOffset;
    this.openOnBottom = copyOf.openOnBottom;
    this.openOnLeft = copyOf.openOnLeft;
    this.openOnRight = copyOf.openOnRight;
    this.openOnTop = copyOf.openOnTop;
    for (Corner corner : Corner.values()) {
      cornerStyles[corner.ordinal()] = copyOf.cornerStyles[corner.ordinal()];
    }
  }

  public PathBuilder square(Corner... corners) {
    for (Corner corner : corners) {
      cornerStyles[corner.ordinal()] = CornerStyle.SQUARE;
    }
    return this;
  }

  public PathBuilder round(Corner... corners) {
    for (Corner corner : corners) {
      cornerStyles[corner.ordinal()] = CornerStyle.ROUND;
    }
    return this;
  }

  public PathBuilder setCornerStyle(Corner corner, CornerStyle cornerStyle) {
    cornerStyles[corner.ordinal()] = cornerStyle;
    return this;
  }

  public PathBuilder setCornerRadius(float cornerRadius) {
    this.cornerRadius = cornerRadius;
    return this;
  }

  public PathBuilder setBounds(RectF bounds) {
    this.bounds = bounds;
    return this;
  }

  public RectF getBounds() {
    return bounds;
  }

  public PathBuilder setBounds(Rect bounds) {
    return setBounds(new RectF(bounds));
  }

  public PathBuilder setBottomMargin(float margin) {
    this.bottomMargin = margin;
    return this;
  }

  public PathBuilder setBorderWidth(float borderWidth) {
    this.borderWidth = borderWidth;
    return this;
  }

  public PathBuilder setOpenOnTop(boolean openOnTop) {
    this.openOnTop = openOnTop;
    return this;
  }

  public PathBuilder setOpenOnLeft(boolean openOnLeft) {
    this.openOnLeft = openOnLeft;
    return this;
  }

  public PathBuilder setOpenOnBottom(boolean openOnBottom) {
    this.openOnBottom = openOnBottom;
    return this;
  }

  public PathBuilder setOpenOnRight(boolean openOnRight) {
    this.openOnRight = openOnRight;
    return this;
  }

  /**
   * Only the top edge stays closed, so build() yields one straight line across the top. Neither
   * top corner is rounded, since each rounding test needs its side edge closed.
   */
  public PathBuilder topOnly() {
    openOnTop = false;
    openOnLeft = true;
    openOnRight = true;
    openOnBottom = true;
    return this;
  }

  public PathBuilder closeAllEdges() {
    openOnTop = false;
    openOnLeft = false;
    openOnRight = false;
    openOnBottom = false;
    return this;
  }

  public boolean isOpenOnLeft() {
    return openOnLeft;
  }

  public boolean isOpenOnTop() {
    return openOnTop;
  }

  public boolean isOpenOnRight() {
    return openOnRight;
  }

  public boolean isOpenOnBottom() {
    return openOnBottom;
  }

  public PathBuilder setYOffset(float yOffset) {
    this.yOffset = yOffset;
    return this;
  }

  public CornerStyle styleOf(Corner corner) {
    return cornerStyles[corner.ordinal()];
  }

  public Path build() {
    // A stroke is centered on the path, so insetting left, top and right by half the border width
    // keeps it inside bounds. The bottom gives up bottomMargin instead, and bb adds the
    // half-border inset only when the bottom edge is drawn.
    final float halfBorderWidth = borderWidth / 2;
    final float l = bounds.left + halfBorderWidth;
    final float t = bounds.top + halfBorderWidth;
    final float r = bounds.right - halfBorderWidth;
    final float b = bounds.bottom - bottomMargin;
    // Bezier control points sit at half the radius. Example: bounds (0,0,100,50), borderWidth 4,
    // radius 10, no margin and a closed bottom give l=2, t=2, r=98, bb=48. A round bottom-left
    // corner then runs from (12,48) through controls (7,48) and (2,43) to (2,38).
    final float halfCornerRadius = cornerRadius / 2;
    final float bb = openOnBottom ? b : b - halfBorderWidth;
    final Path path = new Path();
    if (styleOf(Corner.BOTTOM_LEFT) != CornerStyle.SQUARE && !openOnLeft && !openOnBottom) {
      path.moveTo(l + cornerRadius, bb);
      path.cubicTo(l + halfCornerRadius, bb, l, bb - halfCornerRadius, l, bb - cornerRadius);
    } else {
      path.moveTo(l, bb);
    }
    // An open left edge jumps to the top-left without drawing; the top and right edges below
    // follow the same pattern.
    if (openOnLeft) {
      path.moveTo(l, t);
    } else if (styleOf(Corner.TOP_LEFT) != CornerStyle.SQUARE && !openOnTop) {
      path.lineTo(l, t + cornerRadius);
      path.cubicTo(l, t + halfCornerRadius, l + halfCornerRadius, t, l + cornerRadius, t);
    } else {
      path.lineTo(l, t);
    }
    if (openOnTop) {
      path.moveTo(r, t);
    } else if (styleOf(Corner.TOP_RIGHT) != CornerStyle.SQUARE && !openOnRight) {
      path.lineTo(r - cornerRadius, t);
      path.cubicTo(r - halfCornerRadius, t, r, t + halfCornerRadius, r, t + cornerRadius);
    } else {
      path.lineTo(r, t);
    }
    if (openOnRight) {
      path.moveTo(r, bb);
    } else if (styleOf(Corner.BOTTOM_RIGHT) != CornerStyle.SQUARE && !openOnBottom) {
      path.lineTo(r, bb - cornerRadius);
      path.cubicTo(r, bb - halfCornerRadius, r - halfCornerRadius, bb, r - cornerRadius, bb);
    } else {
      path.lineTo(r, bb);
    }
    // The bottom edge is drawn last and ends at the start point chosen above, closing the outline.
    if (!openOnBottom) {
      if (styleOf(Corner.BOTTOM_LEFT) != CornerStyle.SQUARE && !openOnLeft) {
        path.lineTo(l + cornerRadius, bb);
      } else {
        path.lineTo(l, bb);
      }
    }
    path.offset(0, yOffset);
    return path;
  }

  /**
   * Builds a fresh path on every call and draws it unless Path.isEmpty() reports it empty.
   */
  public void buildAndDraw(Canvas canvas, Paint paint) {
    Path path = build();
    if (!path.isEmpty()) {
      canvas.drawPath(path, paint);
    }
  }
}
