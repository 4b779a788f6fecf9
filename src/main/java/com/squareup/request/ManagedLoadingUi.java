/*
 * Drives two container-managed Android dialogs around a request: a non-cancelable progress dialog
 * (the glass pane) opened by show(), and an alert dialog built by fail() for errors. Success and
 * session expiry close everything; each error event maps to fail() with a title and message. The
 * alert's buttons and cancel route back to the ErrorDialogListener given to setListener. That
 * listener is called without a null check, so it must be set before a dialog can be used.
 */
package com.squareup.request;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.squareup.core.R;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.server.SimpleResponse;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.ManagedDialogContainer;
import com.squareup.util.Strings;

import org.apache.commons.lang.StringUtils;

public class ManagedLoadingUi implements LoadingUi, ErrorDialogListener {
  private final String progressTitle;
  private final String defaultFailureTitle;
  private final ManagedDialogContainer container;
  private final CoreWorkflow coreWorkflow;

  private ManagedDialog pleaseWaitDialog;
  private ManagedDialog errorDialog;
  private ErrorDialogListener listener;

  /**
   * Example: a null or whitespace-only title gives defaultFailureTitle, while "Declined" is
   * returned as is.
   */
  private static String stringOrDefault(String errorTitle, String defaultFailureTitle) {
    return StringUtils.isBlank(errorTitle) ? defaultFailureTitle : errorTitle;
  }

  public ManagedLoadingUi(ManagedDialogContainer container, int progressTitle,
      int defaultFailureTitle) {
    this(container.getWorkflow(), container, progressTitle, defaultFailureTitle);
  }

  public ManagedLoadingUi(ManagedDialogContainer container, String progressTitle,
      String defaultFailureTitle) {
    this(container.getWorkflow(), container, progressTitle, defaultFailureTitle);
  }

  /** Resolves the given string resources through the container's activity. */
  public ManagedLoadingUi(CoreWorkflow coreWorkflow, ManagedDialogContainer container,
      int progressTitle, int defaultFailureTitle) {
    this(coreWorkflow, container, container.getActivity().getString(progressTitle),
        container.getActivity().getString(defaultFailureTitle));
  }

  public ManagedLoadingUi(CoreWorkflow coreWorkflow, final ManagedDialogContainer container,
      String progressTitle, String defaultFailureTitle) {
    this.defaultFailureTitle = defaultFailureTitle;
    this.progressTitle = progressTitle;
    this.coreWorkflow = coreWorkflow;
    this.container = container;
  }

  @Override
  public void setListener(ErrorDialogListener listener) {
    this.listener = listener;
  }

  /**
   * On success the progress dialog and any error dialog are closed and the listener is reset, so
   * later dialog callbacks reach no one.
   */
  @Override
  public void call(SimpleResponse result) {
    hideGlassPane();
    die();
  }

  @Override
  public void clientError(SimpleResponse response, int statusCode) {
    // Uses the server's title, or the default when it is blank, and its message; no retry button
    // is offered.
    fail(stringOrDefault(response.getTitle(), defaultFailureTitle), response.getMessage(), false);
  }

  @Override public void fail(final String title, final String message, final boolean retry) {
    // Each call builds a new managed dialog and overwrites errorDialog, so only the latest error
    // dialog is tracked for dismissal.
    errorDialog = container.manage(new DialogFactory() {
      @Override public Dialog newDialog(ManagedDialog managedDialog) {
        HoloAlertDialog.Builder builder = new HoloAlertDialog.Builder(ManagedLoadingUi.this.getActivity())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();
                listener.onErrorDialogDismissed();
              }
            });

        if (retry) {
          builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              try {
                // Redisplays the progress dialog before the retry starts; the finally block makes
                // sure the error dialog closes even if the listener throws.
                show();  // Show the glass pane again.
                listener.onErrorDialogRetryClicked();
              } finally {
                dismissErrorDialog();
              }
            }
          });
        }

        builder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dismissErrorDialog();
            listener.onErrorDialogDismissed();
          }
        });
        return builder.create();
      }
    });
    errorDialog.show();
    // Only the progress dialog is hidden here; pleaseWaitDialog is kept so a later show() can
    // reuse it.
    hideGlassPane();
  }

  @Override
  public void networkError() {
    fail(getString(R.string.network_error_title), getString(R.string.network_error_message), true);
  }

  @Override
  public void onErrorDialogDismissed() {
    // User cancelled the dialog - nothing to do but die.
    die();
  }

  @Override
  public void onErrorDialogRetryClicked() {
    // Runs when this object is the listener of another error dialog: it redisplays progress and
    // forwards the retry to its own listener.
    show();  // Show the glass pane again.
    listener.onErrorDialogRetryClicked();
  }

  @Override
  public void serverError(String errorTitle, int statusCode) {
    // The heading is always the generic server error title; the server's text becomes the message,
    // falling back to the stock message when it is blank.
    fail(getString(R.string.server_error_title), Strings.isBlank(errorTitle) ?
        getString(R.string.server_error_message) :
        errorTitle, true);
  }

  @Override
  public void sessionExpired() {
    // Hands session expiry to the workflow with the container's activity, then closes the dialogs
    // without showing an error.
    coreWorkflow.afterSessionExpired(container.getActivity());
    hideGlassPane();
    die();
  }

  @Override
  public void show() {
    ManagedDialog dialog = requirePleaseWaitDialog();
    if (!dialog.isShowing()) dialog.show();
  }

  @Override
  public void unexpectedError(Throwable throwable) {
    fail(getString(R.string.unexpected_error_title), getString(R.string.unexpected_error_message),
        false);
  }

  /**
   * Creates the progress dialog once through the container and reuses it afterwards. Because it is
   * non-cancelable, only code can close it, and show() opens it only if it is not already showing.
   */
  ManagedDialog requirePleaseWaitDialog() {
    if (pleaseWaitDialog == null) {
      pleaseWaitDialog = container.manage(new DialogFactory() {
        @Override public Dialog newDialog(ManagedDialog managedDialog) {
          ProgressDialog pleaseWaitDialog = new ProgressDialog(ManagedLoadingUi.this.getActivity());
          pleaseWaitDialog.setMessage(progressTitle);
          pleaseWaitDialog.setCancelable(false);
          return pleaseWaitDialog;
        }
      });
    }
    return pleaseWaitDialog;
  }

  private void die() {
    hideGlassPane();
    // After this, button presses on any later error dialog go to the no-op NULL listener instead
    // of a finished request.
    listener = ErrorDialogListener.NULL;

    if (errorDialog != null) {
      errorDialog.dismiss();
      errorDialog = null;
    }
  }

  private void dismissErrorDialog() {
    if (errorDialog != null) {
      errorDialog.dismiss();
      errorDialog = null;
    }
  }

  private Context getActivity() {
    return container.getActivity();
  }

  private String getString(int resId) {
    return container.getActivity().getString(resId);
  }

  /** Safe to call even if the dialog is not showing. */
  private void hideGlassPane() {
    if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) pleaseWaitDialog.dismiss();
  }

}
