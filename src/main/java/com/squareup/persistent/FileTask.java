/*
 * Gives subclasses the pieces of an asynchronous file operation: take a main-thread handler for
 * the callback, pass the work to FileOperations, then report success or error back through that
 * handler. Each report posts a Runnable to the handler, unless there is no handler or the caller
 * is already on its looper; then the callback runs at once on the calling thread. A null callback
 * makes both report methods do nothing.
 */
package com.squareup.persistent;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs file work on the common file thread and hands results back to callbacks on the main
 * thread.
 */
public abstract class FileTask<T> {

    /**
     * Returns a handler for delivering to {@code callback} on the main thread, or null when there
     * is no callback. Call it before the work is handed to the file thread.
     */
    protected Handler getCallbackHandlerForMainThread(AsyncCallback<T> callback) {
        // The handler is bound to the main looper explicitly, so it can be built on any thread.
        return callback == null ? null : new Handler(Looper.getMainLooper());
    }

    /**
     * Calls {@code callback.onSuccess} through {@code handler}. It is called directly when there is
     * no handler or when this already runs on the handler's thread, e.g. in FileOperations test
     * mode.
     */
    protected void successMainThread(final AsyncCallback<T> callback, Handler handler,
            final T value) {
        if (callback == null) return;
        // Comparing loopers avoids a post when already on the main thread, so the callback runs
        // before this method returns.
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            callback.onSuccess(value);
        } else {
            handler.post(new Runnable() {
                @Override public void run() {
                    callback.onSuccess(value);
                }
            });
        }
    }

    /**
     * Calls {@code callback.onError} through {@code handler}, like
     * {@link #successMainThread}. A null callback, as in {@code set(value, null)}, gets nothing.
     */
    protected void errorMainThread(final AsyncCallback<T> callback, Handler handler,
            final Throwable error) {
        if (callback == null) return;
        if (handler == null || handler.getLooper() == Looper.myLooper()) {
            callback.onError(error);
        } else {
            handler.post(new Runnable() {
                @Override public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /** Runs {@code runnable} on the common file thread. */
    protected void runOnFileThread(Runnable runnable) {
        FileOperations.execute(runnable);
    }
}
