/*
 * Runs a server request through the abstract callServer while a LoadingUi shows progress and
 * errors, and calls the server again when the UI's retry fires. start() stores the UI, hooks its
 * listener, shows it and makes the first call; each attempt gets a fresh MyCallback. Responses
 * hand over the UI through surrenderUi(), so it is used once. Transport errors use peekUi(), which
 * leaves the UI in place for a retry.
 */
package com.squareup.request;

import com.squareup.server.SimpleResponse;
import com.squareup.ui.SquareActivity;

import retrofit.core.Callback;

/**
 * A {@code RetryableCall} is a convenient interface for defining callback-dispatched
 * requests that manages a {@link LoadingUi} while the request is running.
 */
public abstract class RetryableCall<T extends SimpleResponse> {
  private LoadingUi ui = LoadingUi.NULL;

  /**
   * Reports success to the surrendered UI, which closes its dialogs; ui is then NULL, so late
   * responses reach no UI.
   */
  public void cancel() {
    LoadingUi ui = surrenderUi();
    ui.call(new SimpleResponse(true));
  }

  public LoadingUi surrenderUi() {
    LoadingUi rtn = ui;
    ui = LoadingUi.NULL;
    return rtn;
  }

  public void start(final SquareActivity squareActivity, int title, int failureTitle) {
    start(new ManagedLoadingUi(squareActivity.getWorkflow(), squareActivity, squareActivity.getString(title),
        squareActivity.getString(failureTitle)));
  }

  public void start(LoadingUi ui) {
    this.ui = ui;
    ui.setListener(new ErrorDialogListener() {
      @Override public void onErrorDialogDismissed() {
        RetryableCall.this.onErrorDialogDismissed();
      }

      @Override public void onErrorDialogRetryClicked() {
        doCallServer();
      }
    });
    ui.show();
    doCallServer();
  }

  private void doCallServer() {
    callServer(new MyCallback());
  }

  protected void onErrorDialogDismissed() {
  }

  /** Returns the current UI without surrendering it. */
  protected LoadingUi peekUi() {
    return ui;
  }

  protected void onFailure(T response) {
    LoadingUi ui = surrenderUi();
    ui.fail(response.getTitle(), response.getMessage(), false);
  }

  protected abstract void callServer(Callback<T> callback);

  protected abstract void onSuccess(T response);

  private class MyCallback implements Callback<T> {
    @Override public void call(T response) {
      // A response whose isSuccessful() is false is a logical failure; onFailure shows its title
      // and message without a retry button.
      if (response.isSuccessful()) {
        try {
          onSuccess(response);
        } finally {
          // The finally block closes and releases the UI even when onSuccess throws.
          surrenderUi().call(response);
        }
      } else {
        onFailure(response);
      }
    }

    @Override public void clientError(T response, int statusCode) {
      peekUi().clientError(response, statusCode);
    }

    @Override public void networkError() {
      peekUi().networkError();
    }

    @Override public void serverError(String errorTitle, int statusCode) {
      peekUi().serverError(errorTitle, statusCode);
    }

    @Override public void sessionExpired() {
      peekUi().sessionExpired();
    }

    @Override public void unexpectedError(Throwable throwable) {
      peekUi().unexpectedError(throwable);
    }
  }

}
