/*
 * A FrameLayout that draws a soft drop shadow behind its children, shaped like a sheet whose
 * bottom edge curls up in the middle. The shape is a path built from the padded bounds and filled
 * with a paint that carries a blurred shadow layer. The children are drawn afterwards, so the
 * shadow sits beneath them. Layout attributes set the radius and whether the shadow is drawn, and
 * setDrawShadow switches it at runtime.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.squareup.core.R;

/**
 * Displays a shadow bleeding out of the bottom of this view, and under child views.
 */
public class CurledShadowFrame extends FrameLayout {

  private float shadowRadius;
  private boolean drawShadow;
  private final Path shadowPath = new Path();

  private boolean dirty = true;
  private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CurledShadowFrame(Context context) {
    super(context);
    init(context, null);
  }

  public CurledShadowFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public CurledShadowFrame(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CurledShadowFrame);

    // Index 1: shadow radius, index 0: whether to draw the shadow.
    shadowRadius = a.getDimension(1,
        context.getResources().getDimension(R.dimen.curled_shadow_frame_shadow_radius));

    drawShadow = a.getBoolean(0, true);

    a.recycle();

    shadowPaint.setColor(Color.BLACK);
    shadowPaint.setStyle(Paint.Style.FILL);
    // The shadow is offset downward by half the radius in a translucent black, so most of the blur
    // shows below the frame.
    shadowPaint.setShadowLayer(shadowRadius, 0, shadowRadius / 2, 0x99000000);
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    // The path is rebuilt only while it is marked dirty and the shadow is on; onMeasure sets the
    // dirty flag.
    if (dirty && drawShadow) {
      shadowPath.reset();

      final int l = getPaddingLeft();
      final int t = getPaddingTop();
      final int r = getWidth() - getPaddingRight();
      final int b = getHeight() - getPaddingBottom();

      // The top corners are pulled in by half the radius while the bottom corners reach the full
      // padded width. For example, with a radius of 8 the top edge runs from l+4 to r-4.
      final float inset = shadowRadius / 2;

      shadowPath.moveTo(l + inset, t);
      shadowPath.lineTo(r - inset, t);
      shadowPath.lineTo(r, b);

      float fourth = (r - l) / 4f;
      float y1c = b - shadowRadius;

      // The bottom edge runs from the bottom-right corner back to the bottom-left. Its control
      // points sit a quarter of the width in from each side and one radius above the bottom, so
      // the middle bows upward; for example, with a width of 200 and a radius of 8, they lie 50 in
      // from each side at b-8.
      shadowPath.cubicTo(r - fourth, y1c, l + fourth, y1c, l, b);

      shadowPath.close();
    }

    if (drawShadow) canvas.drawPath(shadowPath, shadowPaint);

    // Draw the children over the shadow
    super.dispatchDraw(canvas);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Any measure pass may change the size, so the path is marked for rebuilding on the next draw.
    dirty = true;

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void setDrawShadow(boolean drawShadow) {
    if (this.drawShadow != drawShadow) {
      this.drawShadow = drawShadow;
      // Only an actual change redraws the view. A dirty path is rebuilt when the shadow is next
      // drawn.
      invalidate();
    }
  }
}
