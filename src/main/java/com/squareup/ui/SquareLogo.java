/*
 * Draws a rounded-square logo: an outer rounded square with a rounded inner hole, a smaller filled
 * rounded square in the middle, and thin outlines. The view measures itself square, onSizeChanged
 * works out the shapes from that side, and the drawing goes into a cached bitmap that is rebuilt
 * lazily after each size change.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.core.R;

public class SquareLogo extends View {
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Side length chosen in onMeasure; onSizeChanged sizes all shapes from it, not from its w and
     * h arguments.
     */
    private int size;
    private float innerRadius, outerRadius, centerRadius;
    private RectF innerRect, outerRect, centerRect, centerLineRect;
    private Bitmap logoBitmap;

    /**
     * The outline color is set after initPaints, so its alpha replaces the default 0x30 that
     * initPaints sets.
     */
    public SquareLogo(Context context, int color, int outlineColor) {
        super(context);
        logoPaint.setColor(color);
        initPaints();
        outlinePaint.setColor(outlineColor);
    }

    public SquareLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.SquareLogo);

        // Index 0 is the first attribute of the SquareLogo styleable; without it the logo uses
        // R.color.square_logo.
        int color = attrArray.getColor(0,
                getResources().getColor(R.color.square_logo));
        logoPaint.setColor(color);
        initPaints();

        attrArray.recycle();
    }

    private void initPaints() {
        clipPaint.setColor(Color.RED);

        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAlpha(0x30);
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    public void setOutlineStrength(int alpha) {
        outlinePaint.setAlpha(alpha);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Uses the smaller of the two default sizes, so a 200 × 120 space gives a 120 × 120 logo.
        size = Math.min(height, width);
        setMeasuredDimension(size, size);
    }

    /**
     * With size 110: outer radius ≈18.3; inner square 70 wide at margin 20 with radius ≈5.8;
     * center square 30 wide at margin 40 with radius ≈3.3; the center line rect runs from 41 to
     * 69.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        outerRadius = size / 6f;
        outerRect = new RectF(0, 0, size, size);
        float cornerSize = 7 * size / 11f;
        float cornerMargin = (size - cornerSize) / 2;
        innerRadius = cornerSize / 12.0f;
        innerRect = new RectF(cornerMargin, cornerMargin,
                cornerMargin + cornerSize, cornerMargin + cornerSize);
        float centerSize = 3 * size / 11f;
        float centerMargin = (size - centerSize) / 2;
        centerRadius = centerSize / 9f;
        centerRect = new RectF(centerMargin, centerMargin,
                centerMargin + centerSize, centerMargin + centerSize);
        centerLineRect = new RectF(centerMargin + 1, centerMargin + 1,
                centerMargin + centerSize - 1, centerMargin + centerSize - 1);

        // The old bitmap no longer matches the new size, so it is freed and onDraw builds a new
        // one.
        if (logoBitmap != null) logoBitmap.recycle();
        logoBitmap = null;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (logoBitmap == null) createLogoBitmap();
        canvas.drawBitmap(logoBitmap, 0, 0, null);
    }

    /**
     * The bitmap is created at size × size, so it must run after a measure pass has set size.
     */
    private void createLogoBitmap() {
        logoBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas logoCanvas = new Canvas(logoBitmap);

        // Clip inner corners.
        logoCanvas.drawRoundRect(innerRect, innerRadius, innerRadius, clipPaint);

        // Draw squaircle with the clipped inner corners.
        logoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // SRC_OUT keeps the new paint only where the bitmap is still empty and clears the pixels
        // it covers, so the earlier clip shape leaves a transparent hole. The center square, drawn
        // into that empty hole, comes out solid.
        logoCanvas.drawRoundRect(outerRect, outerRadius, outerRadius, logoPaint);
        logoCanvas.drawRoundRect(centerRect, centerRadius, centerRadius, logoPaint);

        // The outline paint has no transfer mode, so these strokes draw normally over the shapes;
        // inner and center radii are adjusted by 1 px to match the insets.
        logoCanvas.drawRoundRect(outerRect, outerRadius, outerRadius, outlinePaint);
        logoCanvas.drawRoundRect(innerRect, innerRadius + 1, innerRadius + 1, outlinePaint);
        logoCanvas.drawRoundRect(centerLineRect, centerRadius - 1, centerRadius - 1, outlinePaint);
    }
}
