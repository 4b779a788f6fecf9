/*
 * Draws a pill-shaped progress bar for a ProgressBar. The bar is a rounded shape with evenly
 * spaced circular bumps, a small dot inside each bump, and a gradient fill clipped to the current
 * progress. Geometry is built lazily: setNumBumps and bounds changes only mark it dirty, and draw
 * calls layout to rebuild the paths and shaders before painting. layout creates the dots first,
 * then the background path, then the inset fill path. createPath also stores the bump spacing and
 * radius that the progress clip reads later.
 */
package com.squareup.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;

import com.squareup.core.R;

public class ActionBarProgressDrawable extends Drawable {

  private final ProgressBar progressBar;

  /**
   * Number of bumps along the bar; with zero the bar is plain, no dots are drawn and the fill clip
   * is not snapped.
   */
  private int numBumps;

  /**
   * Set when the bump count or bounds change; while it is true, draw rebuilds all paths and
   * shaders through layout.
   */
  private boolean dirty = true;

  private Path backgroundPath;

  private Path fillPath;
  private final Paint bottomHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Spacing and radius are written by createPath as a side effect and read by rightOfAnyBump; the
   * values from the later fill-path call are the ones kept.
   */
  private float gapBetweenBumps;
  private float bumpRadius;

  private final int dotGradientTop;
  private final int dotGradientBottom;
  private final int backgroundGradientTop;
  private final int backgroundGradientBottom;
  private final int fillGradientTop;
  private final int fillGradientBottom;

  public ActionBarProgressDrawable(ProgressBar progressBar) {
    this.progressBar = progressBar;

    Resources resources = progressBar.getResources();
    dotGradientTop = resources.getColor(R.color.title_progress_dot_gradient_top);
    dotGradientBottom = resources.getColor(R.color.title_progress_dot_gradient_bottom);
    backgroundGradientTop = resources.getColor(R.color.title_progress_background_gradient_top);
    backgroundGradientBottom = resources.getColor(R.color.title_progress_background_gradient_bottom);
    fillGradientTop = resources.getColor(R.color.title_progress_fill_gradient_top);
    fillGradientBottom = resources.getColor(R.color.title_progress_fill_gradient_bottom);

    initPaint(bottomHighlightPaint);
    initPaint(backgroundPaint);
    // fillPaint and dotShadowPaint are declared further down, but every field initializer runs
    // before this constructor body, so they already exist here.
    initPaint(fillPaint);

    bottomHighlightPaint.setColor(resources.getColor(R.color.title_progress_bottom_highlight));
    dotShadowPaint.setColor(resources.getColor(R.color.title_progress_dot_shadow));
  }

  private void initPaint(Paint paint) {
    paint.setStrokeWidth(0);
    paint.setStyle(Paint.Style.FILL);
  }

  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dotShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path[] dots;

  /**
   * Triggers no redraw itself; the new count takes effect on the next draw.
   */
  public void setNumBumps(int numBumps) {
    this.numBumps = numBumps;
    dirty = true;
  }

  @Override public void draw(Canvas canvas) {
    if (dirty) layout();

    int restore;

    // Highlight: the background shape drawn half a pixel lower, so a sliver shows under the bar's
    // bottom edge.
    restore = canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.translate(0, .5f);
    canvas.drawPath(backgroundPath, bottomHighlightPaint);
    canvas.restoreToCount(restore);

    canvas.drawPath(backgroundPath, backgroundPaint);

    // Shadows are shifted down one pixel and drawn before every dot, so the dots paint over them.
    for (int i = 0; i < numBumps; i++) {
      restore = canvas.save(Canvas.MATRIX_SAVE_FLAG);
      canvas.translate(0, 1);
      canvas.drawPath(dots[i], dotShadowPaint);
      canvas.restoreToCount(restore);
    }

    for (int i = 0; i < numBumps; i++) {
        canvas.drawPath(dots[i], dotPaint);
    }

    Rect bounds = getBounds();
    // Progress of 30 out of a max of 100 gives 0.3, which puts the fill edge 30% of the way across
    // the bounds before snapping.
    float percentageProgress = (float) progressBar.getProgress() / (float) progressBar.getMax();

    restore = canvas.save(Canvas.CLIP_SAVE_FLAG);
    // The clip's right edge is truncated to an int, and the fill path is painted only to its left.
    float clipRight = rightOfAnyBump(bounds.left + (bounds.right - bounds.left) * percentageProgress);
    canvas.clipRect(bounds.left, bounds.top, (int) clipRight, bounds.bottom);
    canvas.drawPath(fillPath, fillPaint);
    canvas.restoreToCount(restore);
  }

  /**
   * Walks back from the last bump one gap at a time until x is no longer left of the candidate,
   * then raises x to candidate plus radius if x is below that. Example: bounds 0..300, 3 bumps
   * (gap 100) and radius 13 start the candidate at 237. For x=140 the walk stops at 137 and
   * returns 150; for x=120 it stops at 37 and returns 120 unchanged.
   */
  private float rightOfAnyBump(float x) {
    if (numBumps == 0) return x;

    float bumpCenterRight = getBounds().right - gapBetweenBumps / 2 - bumpRadius;
    while (x < bumpCenterRight) bumpCenterRight -= gapBetweenBumps;
    float bumpRight = bumpCenterRight + bumpRadius;
    return x < bumpRight ? bumpRight : x;
  }

  /**
   * Example with bounds top 0 and bottom 32: the paths span 1..31, barVgap is 6 and the bar spans
   * 7..25 with center 16. Background bumps get radius 15, the fill is inset 2 pixels so its bumps
   * get radius 13, and the dots get radius 4.5.
   */
  private void layout() {
    Rect bounds = getBounds();
    float barLeft = bounds.left;
    float barRight = bounds.right;
    float pathTop = bounds.top + 1;
    float pathBottom = bounds.bottom - 1;
    float barVgap = (pathBottom - pathTop) / 5;
    float barTop = pathTop + barVgap;
    float barBottom = pathBottom - barVgap;

    createDots(bounds, barTop, barBottom);

    backgroundPath = createPath(backgroundGradientTop, backgroundGradientBottom, pathTop, pathBottom, backgroundPaint, barLeft,
        barTop, barRight, barBottom, pathBottom, pathTop);

    fillPath = createPath(fillGradientTop, fillGradientBottom, pathTop + 2, pathBottom - 2, fillPaint,
        barLeft + 2, barTop + 2, barRight - 2, barBottom - 2, pathBottom - 2, pathTop + 2);

    dirty = false;
  }

  @Override protected void onBoundsChange(Rect bounds) {
    dirty = true;
    super.onBoundsChange(bounds);
  }

  @Override public void setAlpha(int alpha) {
  }

  @Override public void setColorFilter(ColorFilter cf) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * Builds a rectangle and two end circles whose radius is half the bar height, plus one circle
   * per bump centred at left + gap/2 + i*gap. Bumps take half the full path height as radius, so
   * they stand out above and below the bar.
   */
  private Path createPath(int gradientTopColor, int gradientBottomColor, float gradientTop, float gradientBottom, Paint paint,
      float barLeft, float barTop, float barRight, float barBottom, float pathBottom, float pathtop) {
    if (paint != null) paint.setShader(new GradientShader(gradientTop, gradientBottom, gradientTopColor, gradientBottomColor));

    Path path = new Path();

    float cy = (barTop + barBottom) / 2;
    float barEndcapRadius = (barBottom - barTop) / 2;
    float leftCircleX = barLeft + barEndcapRadius;
    float rightCircleX = barRight - barEndcapRadius;

    path.addRect(leftCircleX, barTop, rightCircleX, barBottom, Path.Direction.CW);
    path.addCircle(leftCircleX, cy, barEndcapRadius, Path.Direction.CW);
    path.addCircle(rightCircleX, cy, barEndcapRadius, Path.Direction.CW);

    if (numBumps > 0) {
      Rect bounds = getBounds();
      float totalWidth = bounds.right - bounds.left;
      gapBetweenBumps = totalWidth / numBumps;
      bumpRadius = (pathBottom - pathtop) / 2;
      float bumpX = bounds.left + gapBetweenBumps / 2;
      for (int i = 0; i < numBumps; i++) {
        path.addCircle(bumpX, cy, bumpRadius, Path.Direction.CW);
        bumpX += gapBetweenBumps;
      }
    }

    return path;
  }

  /**
   * Dots share the bump centres and take a quarter of the bar height as radius; the dot gradient
   * spans only the dot's own height.
   */
  private void createDots(Rect bounds, float barTop, float barBottom) {
    float cy = (barTop + barBottom) / 2;
    float dotRadius = (barBottom - barTop) / 4;
    dotPaint.setShader(new GradientShader(cy - dotRadius, cy + dotRadius, dotGradientTop, dotGradientBottom));

    dots = new Path[numBumps];
    float totalWidth = bounds.right - bounds.left;
    float gapBetweenBumps = totalWidth / numBumps;
    float bumpX = bounds.left + gapBetweenBumps / 2;
    for (int i = 0; i < numBumps; i++) {
      dots[i] = new Path();
      dots[i].addCircle(bumpX, cy, dotRadius, Path.Direction.CW);
      bumpX += gapBetweenBumps;
    }
  }

}
