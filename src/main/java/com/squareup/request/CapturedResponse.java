/*
 * Records one callback outcome as an immutable value: which of the six Callback events occurred,
 * plus that event's arguments, so it can be delivered again later. replay() hands the capture to
 * its Result constant. That constant's own replay reads only the fields its event uses and invokes
 * the matching method on the given callback.
 */
package com.squareup.request;

import retrofit.core.Callback;

/** A response recorded by a {@link ResponseCatcher} that can be replayed to other callbacks. */
public class CapturedResponse<T> {
  public final Result result;
  public final T response;
  /**
   * Fields an event does not use are left null, and ResponseCatcher passes -1 for statusCode when
   * the event has no status.
   */
  public final int statusCode;
  public final String message;
  public final Throwable throwable;

  CapturedResponse(Result result, T response, int statusCode, String message, Throwable throwable) {
    this.result = result;
    this.response = response;
    this.statusCode = statusCode;
    this.message = message;
    this.throwable = throwable;
  }

  public void replay(Callback<T> requestor) {
    result.replay(this, requestor);
  }

  public enum Result {
    SUCCEED {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        requestor.call(capture.response);
      }
    },
    SESSION_EXPIRED {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        requestor.sessionExpired();
      }
    },
    NETWORK_ERROR {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        requestor.networkError();
      }
    },
    CLIENT_ERROR {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        requestor.clientError(capture.response, capture.statusCode);
      }
    },
    SERVER_ERROR {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        // The title captured from serverError is stored in message and is passed back as the title
        // argument.
        requestor.serverError(capture.message, capture.statusCode);
      }
    },
    UNEXPECTED_ERROR {
      @Override public <T> void replay(CapturedResponse<T> capture, Callback<T> requestor) {
        requestor.unexpectedError(capture.throwable);
      }
    };

    abstract <T> void replay(CapturedResponse<T> capture, Callback<T> requestor);
  }
}
