package com.squareup.ui;

import android.app.Dialog;

/**
 * A factory for returning dialogs.
 */
public interface DialogFactory {
  /**
   * Builds a new dialog.
   */
  Dialog newDialog(ManagedDialog managed);
}
