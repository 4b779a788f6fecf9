package com.squareup.request;

import retrofit.core.Callback;

/**
 * Useful base-class for {@code Callback} implementations that wish to handle responses,
 * but also seek to propagate the response to someone else who may receive a response
 * at a later time.
 */
public class ResponseCatcher<T> implements Callback<T> {
  /**
   * Holds only the latest outcome; a second callback overwrites the first.
   */
  private CapturedResponse<T> capture;

  /**
   * Subclasses must call super to keep caught() current, as Resourcer does before delivering.
   */
  protected void onCapture(CapturedResponse<T> caught) {
    capture = caught;
  }

  @Override public void call(T response) {
    // -1 marks outcomes with no status code.
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.SUCCEED, response, -1, null, null));
  }

  public CapturedResponse<T> caught() {
    return capture;
  }

  @Override public void clientError(T response, int statusCode) {
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.CLIENT_ERROR, response, statusCode, null, null));
  }

  @Override public void networkError() {
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.NETWORK_ERROR, null, -1, null, null));
  }

  /**
   * The error title is stored as the message and later replayed as serverError's title.
   */
  @Override public void serverError(String errorTitle, int statusCode) {
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.SERVER_ERROR, null, statusCode, errorTitle, null));
  }

  @Override public void sessionExpired() {
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.SESSION_EXPIRED, null, -1, null, null));
  }

  @Override public void unexpectedError(Throwable throwable) {
    onCapture(new CapturedResponse<T>(CapturedResponse.Result.UNEXPECTED_ERROR, null, -1, null, throwable));
  }
}
