/*
 * Callback that ignores success, expired sessions and network errors. It logs client errors as
 * errors with their status code, server errors as warnings with the body, and unexpected
 * throwables, each tagged with the given purpose.
 */
package com.squareup;

import com.squareup.logging.SquareLog;

import retrofit.core.Callback;

public class ErrorLoggingCallback<T> implements Callback<T> {

  private final String purpose;

  public ErrorLoggingCallback(String purpose) {
    this.purpose = purpose;
  }

  @Override public void call(T response) {
  }

  @Override public void sessionExpired() {
  }

  @Override public void networkError() {
  }

  @Override public void clientError(T response, int statusCode) {
    SquareLog.error("Client error %d during %s: %s", statusCode, purpose, response);
  }

  @Override public void serverError(String body, int statusCode) {
    SquareLog.warning("Server error during %s: %s", purpose, body);
  }

  @Override public void unexpectedError(Throwable e) {
    SquareLog.error("unexpected error during " + purpose, e);
  }
}
