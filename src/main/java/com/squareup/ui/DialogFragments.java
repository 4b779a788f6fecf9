/*
 * Builds listeners, for dialog buttons and for plain views, whose only action is to call dismiss
 * on the fragment they capture; the click details are ignored.
 */
package com.squareup.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;

/** Listeners that dismiss a dialog fragment. */
public final class DialogFragments {

  private DialogFragments() {
  }

  /** A dialog button listener that dismisses fragment. */
  public static DialogInterface.OnClickListener dialogClickDismisser(
      final DialogFragment fragment) {
    // The listener keeps a reference to fragment and dismisses it whichever button was pressed.
    return new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
      }
    };
  }

  /** A view click listener that dismisses fragment. */
  public static View.OnClickListener clickDismisser(final DialogFragment fragment) {
    return new View.OnClickListener() {
      @Override public void onClick(View v) {
        fragment.dismiss();
      }
    };
  }
}
