/*
 * Drawable that fills its bounds with a solid color and then paints a mirrored noise texture
 * composed with a gradient over it. The gradient depends on the bounds, so the combined shader is
 * rebuilt lazily in draw after each bounds change.
 */
package com.squareup.ui;

import android.content.res.Resources;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.squareup.core.R;
import com.squareup.util.Colors;
import com.squareup.widgets.GradientShader;

/**
 * A simple {@link android.graphics.drawable.Drawable} that draws a
 * solid color overlaid with a noise texture and gradient.
 */
public class TerminalBackground extends Drawable {
    private final Paint colorPaint = new Paint();
    private final Paint texturePaint = new Paint();
    private final Shader noiseShader;
    /**
     * Starts true so the first draw builds the shader; onBoundsChange sets it again.
     */
    private boolean dirty = true;

    public TerminalBackground(Resources resources, String color) {
        colorPaint.setColor(Colors.parseHex(color, Color.BLACK));
        colorPaint.setStyle(Paint.Style.FILL);

        // The noise bitmap is loaded once here and mirrored on both axes to fill any size.
        noiseShader = new BitmapShader(
                Bitmaps.getSharedBitmap(resources, R.drawable.core_noise),
                Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    }

    /**
     * The gradient spans the current top to bottom, so it is only right for the bounds it was
     * built with; draw rebuilds it after any change.
     */
    private void buildShader() {
        Rect bounds = getBounds();
        Shader gradientShader = new GradientShader(bounds.top, bounds.bottom, 0x44ffffff, 0x00cccccc);
        texturePaint.setShader(new ComposeShader(noiseShader, gradientShader, PorterDuff.Mode.SRC_OVER));
        dirty = false;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        dirty = true;
    }

    @Override public void draw(Canvas canvas) {
        if (dirty) buildShader();
        Rect bounds = getBounds();
        // The color fill goes first so the translucent texture layer blends over it.
        canvas.drawRect(bounds, colorPaint);
        canvas.drawRect(bounds, texturePaint);

    }

    @Override public void setAlpha(int alpha) {
    }

    @Override public void setColorFilter(ColorFilter cf) {
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
