/*
 * Builds the progress dialog for a ManagedDialog: a SquareDialog in the HUD style with the core
 * progress layout, titled from the string resource id given at construction.
 */
package com.squareup;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.squareup.core.R;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.SquareDialog;

public class ProgressDialogFactory implements DialogFactory {

  private final Context context;
  private final int progressTitle;

  public ProgressDialogFactory(Context context, int progressTitle) {
    this.context = context;
    this.progressTitle = progressTitle;
  }

  @Override public Dialog newDialog(final ManagedDialog managedDialog) {
    Dialog dialog = new SquareDialog(context, R.style.ProgressDialog_Hud);
    dialog.setContentView(R.layout.core_square_progress_dialog);
    // Not cancelable, so the back key cannot close it and its owner must dismiss it.
    dialog.setCancelable(false);

    TextView title = (TextView) dialog.findViewById(R.id.title);
    title.setText(progressTitle);

    return dialog;
  }
}
