/*
 * Builds paper texture drawables. A Builder holds a PaperColor and up to two shader factories: a
 * vertical highlight and a radial bottom-corner highlight. drawable() combines the two through
 * ComposeShaderFactory and wraps the result in a PaperTexture. The static helpers are ready-made
 * recipes for common backgrounds.
 */
package com.squareup.widgets;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;

public class PaperTextures {

  public static Builder color(PaperColor paperColor) {
    return new Builder(paperColor);
  }

  public static Drawable paper() {
    return color(PaperColor.PAPER).highlightAll().drawable();
  }

  /**
   * The background for the entire screen. The highlight spans 80% of the
   * screen height.
   */
  public static Drawable window(Resources r) {
    DisplayMetrics dm = r.getDisplayMetrics();

    // For example, a 1000 px tall display gives an 800 px highlight.
    return color(PaperColor.WINDOW_BACKGROUND)
        .highlightHeight((int)(dm.heightPixels * 0.8))
        .drawable();
  }

  public static Drawable cornerHightlightPaper() {
    return color(PaperColor.PAPER).highlightAll().highlightBottomCorners().drawable();
  }

  public static class Builder {
    private final PaperColor gradientEndColor;
    private final PaperColor paperColor;
    private ShapeDrawable.ShaderFactory highlight;
    private ShapeDrawable.ShaderFactory cornerHighlight;

    private Builder(PaperColor paperColor) {
      // With one colour the gradient fades from that colour's highlight to the same RGB with zero
      // alpha.
      this(paperColor, paperColor);
    }

    private Builder(PaperColor paperColor, PaperColor gradientEndColor) {
      this.paperColor = paperColor;
      this.gradientEndColor = gradientEndColor;
    }

    public Builder highlightHeight(final int pixelHeight) {
      highlight = new ShapeDrawable.ShaderFactory() {
        @Override public Shader resize(int width, int height) {
          // The gradient ends at a fixed pixel height whatever the drawable's own height is.
          return new GradientShader(0, pixelHeight, getGradientStart(), getGradientEnd());
        }
      };

      return this;
    }

    public Builder highlightAll() {
      highlight = new ShapeDrawable.ShaderFactory() {
        @Override public Shader resize(int width, int height) {
          // The gradient stretches over the full height the drawable has at draw time.
          return new GradientShader(0, height, getGradientStart(), getGradientEnd());
        }
      };

      return this;
    }

    public Builder highlightBottomCorners() {
      // Clear at 80% of the radius, full highlight colour at the edge.
      final int[] colors = { getGradientEnd(), getGradientStart() };
      final float[] positions = { .8f, 1 };

      cornerHighlight = new ShapeDrawable.ShaderFactory() {
        @Override public Shader resize(int width, int height) {
          // The centre sits mid-width, one height above the top, with a radius of twice the
          // height, so the circle's edge touches the bottom centre. The bottom corners lie farther
          // out than that radius, and CLAMP keeps them at the full highlight colour.
          return new RadialGradient(width >> 1, - height, height<<1,
            colors, positions, Shader.TileMode.CLAMP);
        }
      };

      return this;
    }

    public Drawable drawable() {
      return new PaperTexture(paperColor, ComposeShaderFactory.newInstance(
        highlight, cornerHighlight));
    }

    private int getGradientStart() {
      return paperColor.getHighlightColor();
    }

    private int getGradientEnd() {
      // The end color's RGB with zero alpha.
      int gradientStart = gradientEndColor.getHighlightColor();
      // Keeping the RGB and setting alpha to zero lets the gradient fade to transparent without
      // shifting its hue.
      return Color.argb(0,
          Color.red(gradientStart),
          Color.green(gradientStart),
          Color.blue(gradientStart));
    }
  }
}
