package com.squareup.widgets;

import android.graphics.LinearGradient;
import android.graphics.Shader;

/**
 * Builds gradient shaders from top to bottom.
 */
public class GradientShader extends LinearGradient {
  public GradientShader(float top, float bottom, int startColor, int endColor) {
    // The gradient is vertical: x stays 0, and colors are clamped outside the top-to-bottom range.
    super(0, top, 0, bottom, startColor, endColor, Shader.TileMode.CLAMP);
  }
}
