/*
 * Passes clientError, with its typed response, on to a delegate that takes any SimpleResponse. The
 * remaining callback methods are forwarded by CallbackProxy.
 */
package com.squareup.server;

import retrofit.core.Callback;

/** For common clientError() handling. */
public abstract class SimpleResponseProxy<T extends SimpleResponse> extends CallbackProxy<SimpleResponse, T> {
  public SimpleResponseProxy(Callback<SimpleResponse> delegate) {
    super(delegate);
  }

  /**
   * This works because T extends SimpleResponse.
   */
  @Override public void clientError(T response, int statusCode) {
    delegate().clientError(response, statusCode);
  }
}
