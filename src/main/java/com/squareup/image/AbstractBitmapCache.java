package com.squareup.image;

import android.graphics.Bitmap;

import com.squareup.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A bitmap cache. Combines a backing storage with a bitmap fetcher
 * to do background loads.
 */
public abstract class AbstractBitmapCache implements BitmapFetcher {

  /**
   * Two indexes of the same registrations: pendingByKey lists callbacks waiting on a key, and
   * keysByListener gives the one key each callback waits on, so a callback waits on at most one
   * key.
   */
  final Map<String, Set<BitmapCallback>> pendingByKey;
  final Map<BitmapCallback, String> keysByListener;
  private final BitmapFetcher delegate;

  public AbstractBitmapCache(BitmapFetcher delegate) {
    this.delegate = delegate;
    pendingByKey = new HashMap<String, Set<BitmapCallback>>();
    keysByListener = new HashMap<BitmapCallback, String>();
  }

  public abstract void put(String key, Bitmap bitmap);

  public abstract Bitmap getCached(String key);

  public abstract void clear();

  @Override
  public void fetch(String key, BitmapCallback listener) {
    Bitmap bitmap = getCached(key);
    // A cached hit still goes through registerPending, so a callback that was waiting on another
    // key has that load cancelled before it gets this bitmap.
    if (bitmap != null) {
      registerPending(key, listener);
      listener.bitmapAvailable(key, bitmap);
    } else {
      load(key, listener);
    }
  }

  /**
   * Adds a bitmap registration for an image.
   *
   * @return {@code true} if it's the first time we've seen this image and a
   *     load needs to be kicked off.
   */
  private boolean registerPending(String key, BitmapCallback listener) {
    // Blank keys are never registered and never loaded.
    if (Strings.isBlank(key)) {
      return false;
    }

    String previousKey = keysByListener.get(listener);
    if (previousKey == null) {
      Set<BitmapCallback> previousSet = pendingByKey.get(key);
      if (previousSet == null) {
        // Returning true leaves registration to startLoad, which adds the first callback and
        // starts the fetch.
        return true;
      } else {
        previousSet.add(listener);
        keysByListener.put(listener, key);
        return false;
      }
    } else {
      // Moving a callback to a new key drops it from the old key and cancels that key's load
      // through the delegate once no other callbacks still wait on it.
      if (!key.equals(previousKey)) {
        unregisterPending(previousKey, listener);
        if (!pendingByKey.containsKey(previousKey)) {
          cancel(previousKey);
        }
        return true; // New load.
      } else {
        return false; // Same as previous one, nothing to do.
      }
    }
  }

  private void unregisterPending(String key, BitmapCallback listener) {
    Set<BitmapCallback> previousSet = pendingByKey.get(key);
    if (previousSet != null) {
      previousSet.remove(listener);
      if (previousSet.isEmpty()) {
        pendingByKey.remove(key);
      }
    }
    keysByListener.remove(listener);
  }

  /**
   * A call to the delegate {@link BitmapFetcher} that fans out to all of our
   * registered callbacks when a download completes.
   */
  private class BitmapCallbackFanout implements BitmapCallback {

    @Override
    public void bitmapAvailable(String url, Bitmap bitmap) {
      // The bitmap is stored before callbacks run, so a callback that fetches the same key again
      // gets a cache hit.
      put(url, bitmap);
      Set<BitmapCallback> callbacks = pendingByKey.get(url);
      if (callbacks != null) {
        pendingByKey.remove(url);
        for (BitmapCallback callback : callbacks) {
          keysByListener.remove(callback);
          callback.bitmapAvailable(url, bitmap);
        }
      }
    }

    @Override
    public void bitmapFailed(String key, String message) {
      Set<BitmapCallback> callbacks = pendingByKey.get(key);
      if (callbacks != null) {
        pendingByKey.remove(key);
        for (BitmapCallback callback : callbacks) {
          keysByListener.remove(callback);
          callback.bitmapFailed(key, message);
        }
      }
    }
  }

  /** Start a load through the delegate {@link BitmapFetcher} */
  private void startLoad(String key, BitmapCallback listener) {
    Set<BitmapCallback> callbacks = pendingByKey.get(key);
    if (callbacks == null) {
      callbacks = new HashSet<BitmapCallback>();
      pendingByKey.put(key, callbacks);
    }
    callbacks.add(listener);
    keysByListener.put(listener, key);
    // Each startLoad issues its own delegate fetch with a fresh fanout; callbacks that join an
    // existing key through registerPending do not start another one.
    delegate.fetch(key, new BitmapCallbackFanout());
  }

  /** Check to see whether a download should be started. */
  void load(String key, BitmapCallback listener) {
    if (registerPending(key, listener)) {
      startLoad(key, listener);
    }
  }

  @Override
  public void cancel(String key) {
    delegate.cancel(key);
  }
}
