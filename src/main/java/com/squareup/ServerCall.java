/*
 * Runs one server request with standard progress and error handling. A subclass supplies
 * callServer, which receives the callback, and onSuccess. call() shows the progress indicator,
 * then routes each callback outcome to the indicator and to one of four error dialogs that the
 * constructor registers once with the ManagedDialogContainer. cancel() sets a flag that mutes
 * later network, client, server and unexpected error dialogs and closes any error dialog already
 * open, while the retryable dialogs rerun call().
 */
package com.squareup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.squareup.core.R;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.ui.AnalyticsOnClickListener;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.ManagedDialogContainer;

import retrofit.core.Callback;

/**
 * Server call that sets up progress indicator, error
 * popups, and default message.
 */
@Deprecated public abstract class ServerCall {

  /** An object that can start an animation and animate it until some event occurs. */
  public interface ProgressIndicator {

    /**
     * ProgressIndicator that does nothing
     */
    ProgressIndicator NO_INDICATOR = new ProgressIndicator() {
      // Empty hooks let a call run with no visible progress; pass this rather than null, because a
      // null indicator selects the default progress dialog.
      @Override public void show() {
      }

      @Override public void onSuccess() {
      }

      @Override public void onError() {
      }
    };

    /** Called when the work starts. */
    void show();

    /** Called when the work finishes. */
    void onSuccess();

    /** Called when the work fails. */
    void onError();
  }

  private final ManagedDialogContainer container;
  /**
   * Reset by each call() and set by cancel(). Only the error paths read it, so a successful,
   * unsuccessful-response or session-expired outcome still acts after a cancel.
   */
  private boolean cancelRequested = false;
  private final int defaultOperationFailedTitle;
  private final int networkErrorMessage;
  private final int serverErrorMessage;
  private final int unexpectedErrorMessage;

  private final ProgressIndicator progressIndicator;

  /**
   * Created once per ServerCall and reused for every call; the message, and for operationFailed
   * also the title, is set again just before each show.
   */
  private ManagedDialog networkUnavailable;
  private ManagedDialog serverUnavailable;
  private ManagedDialog unexpectedError;
  private ManagedDialog operationFailed;

  protected ServerCall(ManagedDialogContainer container,
      int progressTitle, int operationFailedTitle) {
    // A null indicator makes the main constructor build the default progress dialog; the three
    // message ids are the core defaults.
    this(null, container, progressTitle, operationFailedTitle, R.string.network_error_message,
        R.string.server_error_message, R.string.unexpected_error_message);
  }

  protected ServerCall(ProgressIndicator indicator, ManagedDialogContainer container,
      int progressTitle, int operationFailedTitle) {
    this(indicator, container, progressTitle, operationFailedTitle, R.string.network_error_message,
        R.string.server_error_message, R.string.unexpected_error_message);
  }

  protected ServerCall(ProgressIndicator indicator, ManagedDialogContainer container,
      int progressTitle, int operationFailedTitle,
      int networkErrorMessage, int serverErrorMessage, int unexpectedErrorMessage) {
    this.defaultOperationFailedTitle = operationFailedTitle;
    this.progressIndicator = indicator == null ? defaultProgressIndicator(container, progressTitle)
        : indicator;
    this.container = container;
    this.networkErrorMessage = networkErrorMessage;
    this.serverErrorMessage = serverErrorMessage;
    this.unexpectedErrorMessage = unexpectedErrorMessage;

    // Network and server failures get a Retry button; unexpected errors and operation failures
    // offer only Dismiss.
    networkUnavailable = container.manage(new ErrorDialogFactory(R.string.network_error_title, true));
    serverUnavailable = container.manage(new ErrorDialogFactory(R.string.server_error_title, true));
    unexpectedError =
        container.manage(new ErrorDialogFactory(R.string.unexpected_error_title, false));

    // The title set here is overwritten by showFailureDialog, which picks either the default title
    // or a server-supplied one each time.
    operationFailed = container.manage(new ErrorDialogFactory(operationFailedTitle, false));
  }

  /**
   * The progress dialog's context is the container's activity at the time this ServerCall is
   * built. Success and error both just dismiss it, and the isShowing check makes a second
   * dismissal a no-op.
   */
  private static ProgressIndicator defaultProgressIndicator(ManagedDialogContainer container, int progressTitle) {
    final ManagedDialog progressDialog =
        container.manage(new ProgressDialogFactory(container.getActivity(), progressTitle));

    return new ProgressIndicator() {
      public void show() {
        progressDialog.show();
      }

      public void onSuccess() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
      }

      public void onError() {
        if (progressDialog.isShowing()) progressDialog.dismiss();
      }
    };
  }

  /**
   * Called if the server returns a successful response.
   */
  protected abstract void onSuccess();

  /**
   * Sends the data to the server.
   */
  protected abstract void callServer(Callback<SimpleResponse> callback);

  /**
   * Displays the progress indicator while the request is sent.
   */
  public void call() {
    // Clears any cancel from an earlier run so this run's errors are shown again.
    cancelRequested = false;
    progressIndicator.show();

    Callback<SimpleResponse> callback = new Callback<SimpleResponse>() {
      @Override public void call(SimpleResponse response) {
        if (response.isSuccessful()) {
          // The finally closes the indicator even when onSuccess throws; the exception still
          // propagates to whatever delivered the response.
          try {
            onSuccess();
          } finally {
            progressIndicator.onSuccess();
          }
        } else {
          // An unsuccessful response shows the failure dialog even after cancel(), using the
          // server's message and title.
          progressIndicator.onError();
          showFailureDialog(response.getMessage(), response.getTitle());
        }
      }

      @Override public void sessionExpired() {
        progressIndicator.onError();
        // Also not gated by cancelRequested; delegates to the overridable sessionExpired().
        ServerCall.this.sessionExpired();
      }

      @Override public void networkError() {
        progressIndicator.onError();
        if (!cancelRequested) {
          networkUnavailable.setMessage(networkErrorMessage);
          networkUnavailable.show();
        }
      }

      @Override public void clientError(SimpleResponse response, int statusCode) {
        progressIndicator.onError();
        if (!cancelRequested) {
          // Example: a null response, or one with a null message, gives message ""; a null
          // response also gives a null title, so the default operationFailed title is used.
          String message = response != null
              && response.getMessage() != null
              ? response.getMessage()
              : "";
          String title = response == null ? null : response.getTitle();
          showFailureDialog(message, title);
        }
      }

      @Override public void serverError(String response, int statusCode) {
        progressIndicator.onError();
        if (!cancelRequested) {
          // The server's text replaces the default serverErrorMessage whenever it is non-null.
          if (response != null) {
            serverUnavailable.setMessage(response);
          } else {
            serverUnavailable.setMessage(serverErrorMessage);
          }
          serverUnavailable.show();
        }
      }

      @Override public void unexpectedError(Throwable t) {
        // Logged before the cancel check, so every unexpected error is logged even when its dialog
        // is suppressed.
        SquareLog.error("Unexpected error during " + ServerCall.this.getClass().getName(), t);
        progressIndicator.onError();
        if (!cancelRequested) {
          unexpectedError.setMessage(unexpectedErrorMessage);
          unexpectedError.show();
        }
      }
    };

    // The indicator stays shown until the subclass's request invokes one of the callback methods
    // above.
    callServer(callback);
  }

  /**
   * Stop callbacks from being called if the
   * server returns an error, and dismiss any dialog if it
   * is currently being shown.
   */
  public void cancel() {
    // Neither the request nor the progress indicator is touched; only the flag and the four error
    // dialogs change.
    cancelRequested = true;
    if (networkUnavailable.isShowing()) {
      networkUnavailable.dismiss();
    }

    if (operationFailed.isShowing()) {
      operationFailed.dismiss();
    }

    if (serverUnavailable.isShowing()) {
      serverUnavailable.dismiss();
    }

    if (unexpectedError.isShowing()) {
      unexpectedError.dismiss();
    }
  }

  protected void showFailureDialog(String text) {
    showFailureDialog(text, null);
  }

  protected void showFailureDialog(String text, String title) {
    // Example: a null or "" title uses defaultOperationFailedTitle, while "Card declined" is shown
    // as given.
    if (title == null || title.length() == 0) {
      operationFailed.setTitle(defaultOperationFailedTitle);
    } else {
      operationFailed.setTitle(title);
    }
    operationFailed.setMessage(text);
    operationFailed.show();
  }

  /**
   * Builds one error dialog on demand for a ManagedDialog using the container's current activity;
   * title is a string resource id, and retryable adds the Retry button.
   */
  private class ErrorDialogFactory implements DialogFactory {
    private final int title;
    private final boolean retryable;

    private ErrorDialogFactory(int titleId, boolean retryable) {
      this.title = titleId;
      this.retryable = retryable;
    }

    @Override public Dialog newDialog(final ManagedDialog managedDialog) {
      final Context context = container.getActivity();
      HoloAlertDialog.Builder builder = new HoloAlertDialog.Builder(context).setTitle(title)
          .setCancelable(true)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the dialog behaves like Dismiss: the managed dialog is closed and
            // onErrorDialogDismissed runs.
            @Override public void onCancel(DialogInterface dialog) {
              managedDialog.dismiss();
              onErrorDialogDismissed();
            }
          });

      if (retryable) {
        builder.setPositiveButton(R.string.retry,
            AnalyticsOnClickListener.wrapAnalytics(context, "server_error_retry_button",
                new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                // Retry reruns call(), which clears the cancel flag and shows progress again; the
                // finally dismisses this dialog even if call() throws, and onErrorDialogDismissed
                // is not invoked.
                try {
                  call();
                } finally {
                  managedDialog.dismiss();
                }
              }
            }));
      }

      builder.setNeutralButton(R.string.dismiss,
          AnalyticsOnClickListener.wrapAnalytics(context, "server_error_dismiss_button",
              new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              managedDialog.dismiss();
              onErrorDialogDismissed();
            }
          }));

      return builder.create();
    }
  }

  /** Invoked after the user manually exits a dialog. */
  protected void onErrorDialogDismissed() {

  }

  protected void sessionExpired() {
    // Default handling hands the container's activity to its workflow's afterSessionExpired;
    // subclasses can override it.
    container.getWorkflow().afterSessionExpired(container.getActivity());
  }
}
