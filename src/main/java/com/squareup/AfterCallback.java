/*
 * Wraps a Callback so that each of its six outcome methods first forwards the same arguments to
 * the delegate and then runs the subclass's after() hook, giving one place for work that must
 * follow any result.
 */
package com.squareup;

import retrofit.core.Callback;

public abstract class AfterCallback<T> implements Callback<T> {

  private final Callback<T> delegate;

  public AfterCallback(Callback<T> delegate) {
    this.delegate = delegate;
  }

  public abstract void after();

  @Override
  public void call(T holder) {
    // No finally here, so if the delegate throws, after() does not run for that outcome.
    delegate.call(holder);
    after();
  }

  @Override
  public void clientError(T holder, int statusCode) {
    delegate.clientError(holder, statusCode);
    after();
  }

  @Override
  public void networkError() {
    delegate.networkError();
    after();
  }

  @Override
  public void serverError(String title, int statusCode) {
    delegate.serverError(title, statusCode);
    after();
  }

  @Override
  public void sessionExpired() {
    delegate.sessionExpired();
    after();
  }

  @Override
  public void unexpectedError(Throwable t) {
    delegate.unexpectedError(t);
    after();
  }
}
