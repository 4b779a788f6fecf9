package com.squareup.image;

/**
 * An asynchronous source of bitmaps by key (usually a URL). Fetchers chain: memory cache, disk
 * cache, transformer, download.
 */
public interface BitmapFetcher {
  /** Loads the bitmap for key and tells callback on the main thread. */
  void fetch(String key, BitmapCallback callback);

  /** Cancels a load of key that has not started yet. */
  void cancel(String key);
}
