/*
 * Combines two ShapeDrawable shader factories into one that, on each resize, builds both shaders
 * at the new size and joins them in a ComposeShader.
 */
package com.squareup.widgets;

import android.graphics.AvoidXfermode;
import android.graphics.ComposeShader;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

public class ComposeShaderFactory extends ShapeDrawable.ShaderFactory {

  private final ShapeDrawable.ShaderFactory factoryOne;
  private final ShapeDrawable.ShaderFactory factoryTwo;

  /**
   * Composes only when both factories are given: if one is null the other is returned as is, and
   * if both are null the result is null.
   */
  public static ShapeDrawable.ShaderFactory newInstance(ShapeDrawable.ShaderFactory factoryOne, ShapeDrawable.ShaderFactory factoryTwo) {
    ShapeDrawable.ShaderFactory result = null;
    if (factoryOne == null && factoryTwo == null) {
      result = null;
    } else if (factoryOne == null) {
      result = factoryTwo;
    } else if (factoryTwo == null) {
      result = factoryOne;
    } else {
      result = new ComposeShaderFactory(factoryOne, factoryTwo);
    }

    return result;
  }

  private ComposeShaderFactory(ShapeDrawable.ShaderFactory factoryOne, ShapeDrawable.ShaderFactory factoryTwo) {
    this.factoryOne = factoryOne;
    this.factoryTwo = factoryTwo;
  }

  @Override
  public Shader resize(int width, int height) {
    // The cast selects ComposeShader's Xfermode constructor for the null argument.
    return new ComposeShader(factoryOne.resize(width, height), factoryTwo.resize(width, height), (AvoidXfermode) null);
  }
}
