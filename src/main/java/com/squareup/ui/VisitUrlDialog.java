/*
 * Shows a message that names a URL, with an OK button that dismisses the dialog; the URL travels
 * in the fragment arguments set by create.
 */
package com.squareup.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.squareup.core.R;
import com.squareup.holocompat.HoloAlertDialog;

/**
 * Asks the user to visit a URL, for when no browser can open it.
 */
public class VisitUrlDialog extends SquareDialogFragment {

  private static final String URL_KEY = "url";

  /** The URL goes in the arguments, so the dialog survives being re-created. */
  public static VisitUrlDialog create(String url) {
    VisitUrlDialog dialog = new VisitUrlDialog();
    Bundle args = new Bundle();
    args.putString(URL_KEY, url);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * The platform needs a public no-arg constructor to re-create the fragment.
   */
  public VisitUrlDialog() {
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Reads the URL back from the arguments, so instances must be made through create.
    String url = getArguments().getString(URL_KEY);
    return new HoloAlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.please_visit_url, url))
        .setPositiveButton(android.R.string.ok, DialogFragments.dialogClickDismisser(this))
        .create();
  }
}
