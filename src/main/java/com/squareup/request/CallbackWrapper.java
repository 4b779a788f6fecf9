/*
 * Forwards each Callback event unchanged to a wrapped delegate, so a subclass can override just
 * the events it wants to intercept and use getDelegate() to pass them on.
 */
package com.squareup.request;

import retrofit.core.Callback;

/**
 * A {@link Callback} implementation that exposes the delegate so subclasses
 * can delegate in a customized manner.
 */
public class CallbackWrapper<T> implements Callback<T> {
  /**
   * Typed as ? super T so that a callback written for a supertype of T can still receive T
   * responses.
   */
  private final Callback<? super T> delegate;

  protected CallbackWrapper(Callback<? super T> delegate) {
    this.delegate = delegate;
  }

  protected Callback<? super T> getDelegate() {
    return delegate;
  }

  @Override public void call(T response) {
    delegate.call(response);
  }

  @Override public void clientError(T response, int statusCode) {
    delegate.clientError(response, statusCode);
  }

  @Override public void networkError() {
    delegate.networkError();
  }

  @Override public void serverError(String title, int statusCode) {
    delegate.serverError(title, statusCode);
  }

  @Override public void sessionExpired() {
    delegate.sessionExpired();
  }

  @Override public void unexpectedError(Throwable throwable) {
    delegate.unexpectedError(throwable);
  }
}
