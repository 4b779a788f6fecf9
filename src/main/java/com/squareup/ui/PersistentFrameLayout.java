package com.squareup.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Always saves its instance state, even if saving was disabled.
 * Use with caution.
 */
public class PersistentFrameLayout extends FrameLayout {
  public PersistentFrameLayout(Context context) {
    super(context);
  }

  /**
   * Ignores setSaveEnabled(false), so this view's state is always saved.
   */
  @Override public boolean isSaveEnabled() {
    return true;
  }
}
