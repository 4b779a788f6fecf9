/*
 * Wraps a Callback so that every outcome first runs before() and then passes the same arguments to
 * the wrapped callback. Code in before() therefore runs once for whichever outcome arrives.
 * AbstractAuthenticator uses it to clear its temporary logout session ID.
 */
package com.squareup;

import retrofit.core.Callback;

/**
 * Delegates to another Callback, and invokes code before performing the callback.
 */
public abstract class BeforeCallback<T> implements Callback<T> {
  private final Callback<T> delegate;

  public abstract void before();

  public BeforeCallback(Callback<T> callback) {
    this.delegate = callback;
  }

  @Override public void call(T t) {
    // If before() throws, the delegate is not called.
    before();
    delegate.call(t);
  }

  @Override public void clientError(T t, int statusCode) {
    before();
    delegate.clientError(t, statusCode);
  }

  @Override public void networkError() {
    before();
    delegate.networkError();
  }

  @Override public void serverError(String message, int statusCode) {
    before();
    delegate.serverError(message, statusCode);
  }

  @Override public void sessionExpired() {
    before();
    delegate.sessionExpired();
  }

  @Override public void unexpectedError(Throwable t) {
    before();
    delegate.unexpectedError(t);
  }
}
