package com.squareup.ui;

import android.app.Activity;

/** Provides access to the host activity. */
public interface ManagedDialogContainer {
  Activity getActivity();

  CoreWorkflow getWorkflow();

  /**
   * True while the host is between onResume and onPause; ManagedDialog shows dialogs only then.
   */
  boolean resumed();

  /**
   * Constructs and begins managing a dialog.  If {@link #resumed()} returns {@code true}
   * the dialog will appear immediately, otherwise it will appear
   * when the container is next resumed.
   */
  ManagedDialog manage(DialogFactory factory);
}
