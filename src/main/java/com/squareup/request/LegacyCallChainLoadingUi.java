package com.squareup.request;

import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;

/**
 * Allows us to migrate legacy code to {@link ManagedLoadingUi} incrementally.
 */
public class LegacyCallChainLoadingUi implements LoadingUi {
  private final Callback<SimpleResponse> oldUi;
  private final LoadingUi retryUi;

  /**
   * Starts true: the first success only stops the legacy UI and is not passed on to retryUi; the
   * first error stops it and goes on to retryUi, which shows it.
   */
  private boolean previousGlassPaneIsUp = true;

  public LegacyCallChainLoadingUi(Callback<SimpleResponse>
      oldUi,
      LoadingUi retryUi) {
    this.oldUi = oldUi;
    this.retryUi = retryUi;
  }

  @Override public void setListener(ErrorDialogListener listener) {
    retryUi.setListener(listener);
  }

  @Override public void show() {
    // While the legacy UI is still up, showing retryUi too would put two loading UIs on screen.
    if (!previousGlassPaneIsUp) retryUi.show();
  }

  @Override public void fail(String title, String message, boolean retry) {
    if (!previousGlassPaneIsUp) retryUi.fail(title, message, retry);
  }

  /**
   * Returns true only once, reporting a success to oldUi to close it; later successes then reach
   * retryUi.
   */
  private boolean maybeStopLegacyUi() {
    if (previousGlassPaneIsUp) {
      previousGlassPaneIsUp = false;
      oldUi.call(new SimpleResponse(true));
      return true;
    }
    return false;
  }

  @Override public void call(SimpleResponse response) {
    if (!maybeStopLegacyUi()) {
      retryUi.call(response);
    }
  }

  @Override public void clientError(SimpleResponse response, int statusCode) {
    maybeStopLegacyUi();
    retryUi.clientError(response, statusCode);
  }

  @Override public void networkError() {
    maybeStopLegacyUi();
    retryUi.networkError();
  }

  @Override public void serverError(String errorTitle, int statusCode) {
    maybeStopLegacyUi();
    retryUi.serverError(errorTitle, statusCode);
  }

  @Override public void sessionExpired() {
    maybeStopLegacyUi();
    retryUi.sessionExpired();
  }

  @Override public void unexpectedError(Throwable throwable) {
    maybeStopLegacyUi();
    retryUi.unexpectedError(throwable);
  }
}
