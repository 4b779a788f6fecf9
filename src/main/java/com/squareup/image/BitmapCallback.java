/*
 * Fetchers in this package report each load through one of these two methods, passing either the
 * bitmap or a failure message.
 */
package com.squareup.image;

import android.graphics.Bitmap;

/**
 * Receives the result of one asynchronous bitmap load. Called on the main thread with the key
 * (usually the URL) that was fetched.
 */
public interface BitmapCallback {
  void bitmapAvailable(String key, Bitmap bitmap);

  void bitmapFailed(String key, String message);
}
