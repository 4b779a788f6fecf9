/*
 * Supplies the dark holo keyboard look as resource ids and numbers for Keyboard.Texture. It has
 * its own background, backspace glyph, and separate selectors for ordinary keys and backspace,
 * plus text, grid and shadow colours. The shadow has no radius or offset, and the keys get extra
 * top padding.
 */
package com.squareup.cardcase.ui;

import com.squareup.cardcase.R;
import com.squareup.ui.Keyboard;

public class HoloDarkKeyboard implements Keyboard.Texture {
  @Override public int getBackgroundDrawable() {
    return R.drawable.holo_dark_keyboard_background;
  }

  @Override public int getBackspaceGlyph() {
    return R.drawable.holo_dark_key_backspace_glyph;
  }

  @Override public int getButtonSelector() {
    return R.drawable.holo_dark_keyboard_button_selector;
  }

  /**
   * Differs from getButtonSelector, so backspace shows its own pressed state.
   */
  @Override public int getBackspaceSelector() {
    return R.drawable.holo_dark_keyboard_backspace_selector;
  }

  @Override public int getTextColorId() {
    return R.color.holo_dark_keyboard_text;
  }

  @Override public int getGridColorId() {
    return R.color.holo_dark_keyboard_gridlines;
  }

  @Override public int getShadowColorId() {
    return R.color.holo_dark_keyboard_text_shadow;
  }

  /**
   * Zero here and in getShadowDy, against the linen texture's 0.5 and 1.
   */
  @Override public float getShadowRadius() {
    return 0;
  }

  @Override public float getShadowDy() {
    return 0;
  }

  /**
   * Four, where the linen texture returns 0.
   */
  @Override public int getTopPadding() {
    return 4;
  }
}
