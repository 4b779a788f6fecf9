package com.squareup.server;

import retrofit.core.Callback;

/**
 * Assists callback types where we want to hold onto a reference to the callback in this stack
 * frame and also return it to callers elsewhere.  Instances can delegate, or not, to the callback.
 */
public abstract class CallbackProxy<U, T> implements Callback<T> {
  private final Callback<U> delegate;

  public CallbackProxy(Callback<U> delegate) {
    // Failing here keeps every later forwarding call from throwing far from the cause.
    if (delegate == null) throw new NullPointerException("Delegate must not be null");
    this.delegate = delegate;
  }

  @Override
  public void unexpectedError(Throwable throwable) {
    // Error callbacks pass straight through; only success handling is left to subclasses.
    delegate.unexpectedError(throwable);
  }

  @Override
  public void serverError(String response, int statusCode) {
    delegate.serverError(response, statusCode);
  }

  @Override
  public void networkError() {
    delegate.networkError();
  }

  @Override
  public void sessionExpired() {
    delegate.sessionExpired();
  }

  /**
   * Exposed so subclasses can hand the delegate a result of its own type.
   */
  public Callback<U> delegate() {
    return delegate;
  }
}
