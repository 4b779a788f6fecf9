/*
 * Shows a cancelable dialog asking the user to confirm signing out. The confirm button records an
 * analytics tap, calls finishSignOut on the hosting activity and dismisses the dialog. The cancel
 * button only records its own tap. Cancelling with the back button or by touching outside the
 * dialog dismisses the fragment.
 */
package com.squareup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.squareup.core.R;
import com.squareup.holocompat.HoloAlertDialog;

/** Asks the user to confirm signing out. */
public class ConfirmSignOutDialog extends SquareDialogFragment {

  /** Implemented by the hosting activity. */
  public static interface Listener {
    void finishSignOut();
  }

  public ConfirmSignOutDialog() {
    setCancelable(true);
  }

  /**
   * Dismissing here removes the fragment itself, not only the dialog it shows.
   */
  @Override public void onCancel(DialogInterface dialog) {
    dismiss();
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Context context = getActivity();

    return new HoloAlertDialog.Builder(context)
        .setTitle(R.string.sign_out)
        .setMessage(R.string.sign_out_confirm)
        .setPositiveButton(
            R.string.sign_out,
            AnalyticsOnClickListener.wrapAnalytics(context, "confirm_sign_out_button",
                new DialogInterface.OnClickListener() {
                  // The hosting activity must implement Listener, or this cast throws
                  // ClassCastException. finishSignOut runs before dismiss.
                  @Override public void onClick(DialogInterface dialog, int id) {
                    ((Listener) getActivity()).finishSignOut();
                    dismiss();
                  }
                }))
        .setNegativeButton(
            R.string.cancel,
            AnalyticsOnClickListener.wrapAnalytics(context, "confirm_sign_out_cancel_button"))
        .create();
  }
}
