package com.squareup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.core.R;
import com.squareup.logging.SquareLog;

/**
 * Handles dialog visibility.  Wire onResume() and onPause() to the equivalents in your activity.
 * The dialog is dismissed while the host is paused and shown again upon the next resume.
 * Host activity must implement {@link ManagedDialogContainer}.
 * <p>
 * Note that because ManagedDialog wraps another object which maintains references to the host
 * activity, it is recommended that a new ManagedDialog be instantiated on any configuration
 * change that requires a new activity.  Otherwise the stale references to the previous activity
 * may cause a memory leak.
 */
public class ManagedDialog {
  private static final DialogInterface.OnKeyListener KEY_INTERCEPTOR =
      new DialogInterface.OnKeyListener() {
    // A single shared listener lets dialogs apply the same key rules as SquareActivity.
    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      return SquareActivity.interceptKey(keyCode);
    }
  };

  private final ManagedDialogContainer container;
  private final DialogFactory factory;
  /**
   * showing is the wished-for state and outlives pauses; dialog is non-null only while it is
   * actually on screen.
   */
  private boolean showing;
  private Dialog dialog; // null if not showing
  private String title;
  private String message;

  public ManagedDialog(ManagedDialogContainer container, DialogFactory factory) {
    this.container = container;
    this.factory = factory;
  }

  public Dialog getDialog() {
    return dialog;
  }

  public void onResume() {
    // Shows again a dialog that onPause closed, or one asked for while paused.
    if (showing) showDialog();
  }

  public void onPause() {
    // Drops only the on-screen dialog and leaves showing alone, so onResume brings it back.
    dismissDialog();
  }

  /** Configuration changed; refresh the dialog. */
  public void onConfigurationChanged() {
    // Nothing to rebuild when no dialog is on screen; a pending show will build it fresh anyway.
    if (dialog == null) return;
    dismiss();
    show();
  }

  /**
   * Makes the dialog appear as soon as possible.  <em>MUST be called from the UI thread.</em>
   */
  public void show() {
    // A second show while visible is logged and ignored rather than stacking two dialogs.
    if (dialog != null) {
      SquareLog.warning(new IllegalStateException("Dialog is already visible."));
      return;
    }
    showDialog();
  }

  private void showDialog() {
    // Set before the resumed check so that a show asked for while paused is kept for onResume.
    showing = true;
    if (container.resumed()) {
      // A new dialog is built on every show, and the saved title and message are then put back on
      // it.
      dialog = factory.newDialog(this);
      dialog.setOnKeyListener(KEY_INTERCEPTOR);

      if (title != null) setTitle(title);
      if (message != null) setMessage(message);

      dialog.show();
    } else {
      // We let the dialog show upon the next onResume.
      SquareLog.warning("Unable to show dialog on paused activity.  Will show upon next resume.");
    }
  }

  /**
   * Dismisses the dialog.
   */
  public void dismiss() {
    // Dismissing twice is logged and ignored, which keeps the paired dismissers harmless.
    if (!showing) {
      SquareLog.warning(new IllegalStateException("Dialog is not visible."));
      return;
    }

    showing = false;
    dismissDialog();
  }

  public boolean isShowing() {
    return showing;
  }

  public void setMessage(int resId) {
    setMessage(container.getActivity().getString(resId));
  }

  public void setTitle(int resId) {
    setTitle(container.getActivity().getString(resId));
  }

  public void setTitle(String title) {
    // Kept even with no dialog so the next showDialog applies it.
    this.title = title;
    if (dialog == null) return;

    if (dialog instanceof AlertDialog) {
      AlertDialog ad = (AlertDialog) dialog;
      ad.setTitle(title);
    } else {
      // Non-alert dialogs must hold a TextView with id title, or this throws.
      TextView titleView = (TextView) dialog.findViewById(R.id.title);
      titleView.setText(this.title);
      titleView.setVisibility(View.VISIBLE);
    }
  }

  public void setMessage(String message) {
    this.message = message;
    if (dialog == null) return;

    if (dialog instanceof AlertDialog) {
      AlertDialog ad = (AlertDialog) dialog;
      ad.setMessage(message);
    } else {
      // Non-alert dialogs must hold a TextView with id message, or this throws.
      TextView messageView = (TextView) dialog.findViewById(R.id.message);
      messageView.setText(this.message);
      messageView.setVisibility(View.VISIBLE);
    }
  }

  private void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  public DialogInterface.OnCancelListener cancelDismisser() {
    return new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        ManagedDialog.this.dismiss();
      }
    };
  }

  public View.OnClickListener clickDismisser() {
    return new View.OnClickListener() {
      @Override public void onClick(View v) {
        ManagedDialog.this.dismiss();
      }
    };
  }

  public DialogInterface.OnClickListener dialogClickDismisser() {
    return new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        ManagedDialog.this.dismiss();
      }
    };
  }
}
