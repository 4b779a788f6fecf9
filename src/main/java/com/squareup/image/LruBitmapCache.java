/*
 * In-memory cache for AbstractBitmapCache that keeps at most maxSize bitmaps, counted by entry and
 * not by bytes.
 */
package com.squareup.image;

import android.graphics.Bitmap;

import com.squareup.util.Strings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bitmap cache backed by an in-memory LRU
 */
public class LruBitmapCache extends AbstractBitmapCache {

  private final int maxSize;
  private final Map<String, Bitmap> bitmaps;

  public LruBitmapCache(final int maxSize, BitmapFetcher delegate) {
    super(delegate);
    this.maxSize = maxSize;
    // Access order (true) moves each read entry to the end, and removeEldestEntry drops the least
    // recently used one after a put. With maxSize 2, putting a and b, reading a, then putting c
    // evicts b.
    bitmaps = new LinkedHashMap<String, Bitmap>(maxSize, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        return size() > maxSize;
      }
    };
  }

  @Override public void clear() {
    bitmaps.clear();
  }

  @Override public void put(String key, Bitmap bitmap) {
    // Defense against caching of null key.
    if (!Strings.isBlank(key)) {
      bitmaps.put(key, bitmap);
    }
  }

  @Override public Bitmap getCached(String key) {
    return bitmaps.get(key);
  }

  public int getMaxSize() {
    return maxSize;
  }

  public int size2() {
    return bitmaps.size();
  }
}
