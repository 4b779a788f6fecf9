/*
 * Maps each Keyboard.Texture query to a linen-styled resource id or number. Unlike the holo dark
 * texture, it reuses one selector for backspace, takes the grid colour from a shared core
 * resource, and gives the key text a soft shadow with no extra top padding.
 */
package com.squareup.cardcase.ui;

import com.squareup.cardcase.R;
import com.squareup.ui.Keyboard;

/**
 * Provides the textures used to render the linen keyboard.
 */
public class LinenKeyboard implements Keyboard.Texture {
  @Override public int getBackgroundDrawable() {
    return R.drawable.linen_keyboard_background;
  }

  @Override public int getBackspaceGlyph() {
    return R.drawable.linen_key_backspace_glyph;
  }

  @Override public int getButtonSelector() {
    return R.drawable.linen_keyboard_button_selector;
  }

  /**
   * Same selector as ordinary keys, so backspace shows the same pressed state as every other key.
   */
  @Override public int getBackspaceSelector() {
    return R.drawable.linen_keyboard_button_selector;
  }

  @Override public int getTextColorId() {
    return R.color.linen_keyboard_text;
  }

  @Override public int getGridColorId() {
    return R.color.core_keyboard_gridlines;
  }

  @Override public int getShadowColorId() {
    return R.color.linen_keyboard_text_shadow;
  }

  /**
   * Together with a vertical offset of 1, this draws a small shadow just below the key text.
   */
  @Override public float getShadowRadius() {
    return 0.5f;
  }

  @Override public float getShadowDy() {
    return 1;
  }

  @Override public int getTopPadding() {
    return 0;
  }
}
