package com.squareup.request;

import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;

/**
 * A {@code Callback} that manages a loading UI. Start your request
 * on a {@link RetryableCall}, and that will manage a {@code LoadingUi}.
 * It will show it when you start the request, and will receive a corresponding
 * {@code call} method as appropriate.  If the user receives a failure,
 * such as {@link #serverError(String,int)}, {@link #fail(String,String,boolean)}
 * should be invoked with strings appropriate to display to the user.
 *
 * <p>If using a {@code RetryableCall}, you <i>must</i> invoke {@link #setListener(ErrorDialogListener)}
 * as only your activity can know if it's still active and can respond to callbacks
 * to a retried call.
 */
public interface LoadingUi extends Callback<SimpleResponse> {
  /**
   * No-op UI; RetryableCall holds it whenever no real UI is attached, so its callbacks never need
   * a null check.
   */
  LoadingUi NULL = new LoadingUi() {
    @Override public void setListener(ErrorDialogListener listener) {
    }

    @Override public void call(SimpleResponse response) {
    }

    @Override public void clientError(SimpleResponse response, int statusCode) {
    }

    @Override public void fail(String title, String message, boolean retry) {
    }

    @Override public void networkError() {
    }

    @Override public void serverError(String errorTitle, int statusCode) {
    }

    @Override public void sessionExpired() {
    }

    @Override public void show() {
    }

    @Override public void unexpectedError(Throwable throwable) {
    }
  };

  /**
   * Must be called before a failure dialog can fire, since ManagedLoadingUi calls its listener
   * without a null check.
   */
  void setListener(ErrorDialogListener listener);
  void show();
  /**
   * Shows an error dialog with the given text; a retry button is added only when retry is true.
   */
  void fail(String title, String message, boolean retry);
  @Override void call(SimpleResponse response);
  @Override void clientError(SimpleResponse response, int statusCode);
  @Override void networkError();
  @Override void serverError(String errorTitle, int statusCode);
  @Override void sessionExpired();
  @Override void unexpectedError(Throwable throwable);
}
