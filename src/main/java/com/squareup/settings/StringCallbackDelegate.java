/*
 * Adapts a callback that wants a parsed value to a source that delivers strings. Each success
 * string goes through the subclass's parseFromString, and errors pass through unchanged.
 */
package com.squareup.settings;

import com.squareup.persistent.AsyncCallback;

public abstract class StringCallbackDelegate<T> implements AsyncCallback<String> {
  protected AsyncCallback<T> asyncCallback;

  public StringCallbackDelegate(AsyncCallback<T> asyncCallback) {
    this.asyncCallback = asyncCallback;
  }

  @Override public void onError(Throwable e) {
    if (asyncCallback != null) {
      asyncCallback.onError(e);
    }
  }

  @Override public void onSuccess(String s) {
    // With no target callback set, nothing is parsed or forwarded.
    if (asyncCallback != null) asyncCallback.onSuccess(parseFromString(s));
  }

  protected abstract T parseFromString(String s);
}
