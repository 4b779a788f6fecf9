package com.squareup.common;

import android.os.Handler;

import com.squareup.persistent.AsyncCallback;

/**
 * Wraps an {@link AsyncCallback} such that the contained {@link #onSuccess} and {@link #onError}
 * methods are invoked on the same thread as the {@code MainThreadCallback} is created on.
 */
public class MainThreadCallback<T> implements AsyncCallback<T> {
  private final AsyncCallback<T> delegate;
  private final Handler handler;

  public MainThreadCallback(AsyncCallback<T> delegate) {
    this.delegate = delegate;
    // Handler binds to the constructing thread's looper, so callbacks run on whichever thread
    // built this object, which must have a looper.
    this.handler = new Handler(); // must be constructed in the main thread.
  }

  @Override
  public void onError(final Throwable e) {
    // Posting rather than calling directly moves delivery off the background worker onto the
    // handler's thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        delegate.onError(e);
      }
    });
  }

  @Override
  public void onSuccess(final T t) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        delegate.onSuccess(t);
      }
    });
  }
}
