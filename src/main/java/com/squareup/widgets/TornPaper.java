/*
 * Draws two horizontal dashed lines and, along the top, a jagged line of random segments with a
 * fainter copy shifted down as its shadow. Paints are built once from dimension resources in the
 * constructor. The jagged path is generated on demand and cached until the view size changes or
 * randomize is called.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.core.R;

import java.util.Random;

/** A view that draws a randomly torn paper edge above dashed lines. */
public class TornPaper extends View {
  private static final int TORN_EDGE_COLOR = 0x40000000; // 25% black
  private static final int TOP_DASHED_LINE_COLOR = 0x20000000; // 12.5% black
  private static final int BOTTOM_DASHED_LINE_COLOR = 0x30000000; // 18.75% black
  private static final int SHADOW_COLOR = 0x10000000 ; // 6.25% black

  private final Paint topDashedLinePaint;
  private final Paint bottomDashedLinePaint;
  private final Paint tornPaperPaint;
  private final Paint tornShadowPaint;

  private final Random rand = new Random();
  /**
   * Cached jagged edge, valid for lastWidth by lastHeight.
   */
  private Path tornPaperPath;
  /**
   * Largest random drop of an edge point below the stroke width.
   */
  private float tornPaperMaxY;
  private int lastWidth;
  private int lastHeight;

  public TornPaper(Context context, AttributeSet attrs) {
    super(context, attrs);

    Resources res = context.getResources();

    final float dashLength = res.getDimension(R.dimen.torn_paper_dash_length);
    final float gapLength = res.getDimension(R.dimen.torn_paper_gap_length);
    final float dashedLineWidth = res.getDimension(R.dimen.torn_paper_dashed_line_stroke);

    final float tornEdgeWidth = res.getDimension(R.dimen.torn_paper_edge_stroke);
    final float tornShadowWidth = res.getDimension(R.dimen.torn_paper_shadow_stroke);

    tornPaperMaxY = res.getDimension(R.dimen.torn_paper_max_y);

    topDashedLinePaint = createDashedLinePaint(dashLength, gapLength, dashedLineWidth,
        TOP_DASHED_LINE_COLOR);
    bottomDashedLinePaint = createDashedLinePaint(dashLength, gapLength, dashedLineWidth,
        BOTTOM_DASHED_LINE_COLOR);
    tornPaperPaint = createTornPaperPaint(tornEdgeWidth);
    tornShadowPaint = createTornShadowPaint(tornShadowWidth);
  }

  public void randomize() {
    // Dropping the cached path makes the next onDraw generate a fresh random edge.
    tornPaperPath = null;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();

    float lineWidth = topDashedLinePaint.getStrokeWidth();
    // Sits half a stroke above the bottom edge, so the stroke is not clipped.
    float topY = h - lineWidth / 2;
    canvas.drawLine(0, topY, w - 1, topY, bottomDashedLinePaint);

    // Uses whichever is higher: 2 pixels above the first line, or mid-height. Example: h=20 with a
    // stroke of 2 gives topY=19 and bottomY=min(17,10)=10.
    float bottomY = Math.min(topY - 2, h >> 1);
    canvas.drawLine(0, bottomY, w - 1, bottomY, bottomDashedLinePaint);

    Path tornPaperPath = getTornPaperPath(w, h);

    // The shadow is drawn first and shifted down by its own stroke width. Restoring the canvas
    // keeps that shift off the edge drawn next.
    canvas.save(Canvas.MATRIX_SAVE_FLAG);
    canvas.translate(0, tornShadowPaint.getStrokeWidth());
    canvas.drawPath(tornPaperPath, tornShadowPaint);
    canvas.restore();

    canvas.drawPath(tornPaperPath, tornPaperPaint);
  }

  private Path getTornPaperPath(int w, int h) {
    // Regenerates when there is no cached path or when the size differs from the last build.
    if (tornPaperPath == null || lastWidth != w || lastHeight != h) {
      tornPaperPath = new Path();
      float x = 0, y = 0;
      float dp = getResources().getDimension(R.dimen.dp);

      float strokeWidth = tornPaperPaint.getStrokeWidth();

      int xJumpRandomSize = (int) (9 * dp);
      int xJumpMin = (int) (2 * dp);

      tornPaperPath.moveTo(x, y);
      while (x < w) {
        // Each step advances 2dp plus up to 9dp more. The loop ends once x reaches w, so the last
        // point can lie past the right edge.
        x += xJumpMin + rand.nextFloat() * xJumpRandomSize;
        // Starts at least one stroke width down, so the stroke is not cut off at y=0.
        y = strokeWidth + rand.nextFloat() * tornPaperMaxY;
        tornPaperPath.lineTo(x, y);
      }

      lastWidth = w;
      lastHeight = h;
    }
    return tornPaperPath;
  }

  private static Paint createDashedLinePaint(float dashLength, float gapLength,
      float dashedLineStroke, int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStrokeWidth(dashedLineStroke);
    p.setStyle(Paint.Style.STROKE);
    // Alternates dashes and gaps, with the pattern started one dash length in.
    DashPathEffect dpe = new DashPathEffect(new float[] { dashLength, gapLength }, dashLength);
    p.setPathEffect(dpe);
    p.setColor(color);
    return p;
  }

  private static Paint createTornPaperPaint(float strokeWidth) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStrokeWidth(strokeWidth);
    p.setStrokeJoin(Paint.Join.MITER);
    p.setStyle(Paint.Style.STROKE);
    p.setColor(TORN_EDGE_COLOR);
    return p;
  }

  private static Paint createTornShadowPaint(float strokeWidth) {
    // Same stroke setup as the edge, only in the lighter shadow color.
    Paint p = createTornPaperPaint(strokeWidth);
    p.setColor(SHADOW_COLOR);
    return p;
  }
}
