/*
 * Wraps another fetcher so each bitmap it yields is transformed before it reaches the caller. A
 * successful source load is handed to the transform executor. The transformation's result is then
 * posted back through mainThread to the caller's callback; a null result or a RuntimeException is
 * posted as a failure message instead. Failures from the source skip the executor and are
 * forwarded at once.
 */
package com.squareup.image;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

import retrofit.core.MainThread;

/**
 * Fetches from a source, runs a {@link Transformation2} on the transform executor and delivers
 * the result on the main thread.
 */
public class AsyncTransformingFetcher implements BitmapFetcher {

  private final Executor transformExecutor;
  private final MainThread mainThread;
  private final BitmapFetcher source;
  private final Transformation2 transformation;

  public AsyncTransformingFetcher(Executor transformExecutor, MainThread mainThread,
      BitmapFetcher source, Transformation2 transformation) {
    this.transformExecutor = transformExecutor;
    this.mainThread = mainThread;
    this.source = source;
    this.transformation = transformation;
  }

  @Override public void fetch(String key, final BitmapCallback callback) {
    source.fetch(key, new BitmapCallback() {
      // This key is the one the source reports, and it is the one passed on to the caller.
      @Override public void bitmapAvailable(final String key, final Bitmap bitmap) {
        transformExecutor.execute(new Runnable() {
          @Override public void run() {
            Bitmap result = null;
            String message = null;
            try {
              result = transformation.transform(bitmap);
              if (result == null) {
                message = "Transformation returned no bitmap for " + key;
              }
            } catch (RuntimeException e) {
              message = e.toString();
            }
            deliver(callback, key, result, message);
          }
        });
      }

      @Override public void bitmapFailed(String key, String message) {
        callback.bitmapFailed(key, message);
      }
    });
  }

  private void deliver(final BitmapCallback callback, final String key, final Bitmap result,
      final String message) {
    mainThread.execute(new Runnable() {
      @Override public void run() {
        if (result != null) {
          callback.bitmapAvailable(key, result);
        } else {
          callback.bitmapFailed(key, message);
        }
      }
    });
  }

  /**
   * Only the source is told; a bitmap already handed to the transform executor is still
   * transformed and delivered.
   */
  @Override public void cancel(String key) {
    source.cancel(key);
  }
}
