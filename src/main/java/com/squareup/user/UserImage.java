package com.squareup.user;

import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapCacheFactory;
import com.squareup.logging.SquareLog;
import com.squareup.server.Disposable;
import com.squareup.util.Objects;
import com.squareup.util.Strings;

import java.util.ArrayList;
import java.util.List;

import retrofit.core.MainThread;

/**
 * Fetches and notifies of a user's profile image.
 */
@Singleton
public class UserImage implements Disposable {

  /**
   * Callers receive a bitmap from the cache, from forceTemporaryImage, or null from dispose.
   */
  public interface Listener {
    void onUserImageUpdated(Bitmap bitmap);
  }

  @Inject private BitmapCacheFactory bitmaps;
  @Inject private MainThread mainThread;

  private Bitmap tempUserBitmap;
  private CachedBitmap cachedBitmap;
  private String imageUrl;
  private final List<Listener> listeners = new ArrayList<Listener>();

  /**
   * Removes any images associated with the current user.
   */
  public void clearImage() {
    imageUrl = null;
    clearMemoryBitmap();
    clearTemporaryBitmap();
  }

  /**
   * Sets the image url and starts fetching it, unless the image for that url is already cached.
   * Listeners are notified once the download has finished.
   */
  public void setImageUrl(String imageUrl) {
    // Skips the fetch when the cached bitmap already belongs to this url; imageUrl is left
    // unchanged in that case.
    if (cachedBitmap == null || !Objects.equal(cachedBitmap.url, imageUrl)) {
      this.imageUrl = imageUrl;
      if (imageUrl != null) {
        fetchImage(imageUrl);
      }
    }
  }

  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * The listener is immediately notified if there is an image associated with the current user
   * or a Temporary bitmap set with {@link UserImage#forceTemporaryImage}.
   */
  public void addListener(Listener listener) {
    if (listener == null) {
      return;
    }

    listeners.add(listener);

    // A new listener gets the downloaded bitmap first, then the temporary one; if neither exists
    // it triggers a fetch of the current url.
    if (cachedBitmap != null && Objects.equal(cachedBitmap.url, imageUrl)) {
      listener.onUserImageUpdated(cachedBitmap.bitmap);
    } else if (tempUserBitmap != null) {
      listener.onUserImageUpdated(tempUserBitmap);
    } else if (imageUrl != null) {
      fetchImage(imageUrl);
    }
  }

  /**
   * Listeners who have had a temporary bitmap applied with {@link #forceTemporaryImage}
   * should remove themselves when they no longer want to hold on to a strong reference.
   */
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Provides a temporary bitmap use immediately for a user until a new image is pulled down.
   * This temporary bitmap will last until the real url has finished downloading, then the
   * downloaded image replaces it and all listeners are notified.
   */
  public void forceTemporaryImage(Bitmap bitmap) {
    if (bitmap == null) {
      SquareLog.warning("Ignoring null temporary user image.");
      return;
    }

    // Hold on to this bitmap, it will be used to notify any new listeners.
    this.tempUserBitmap = bitmap;
    // Dropping the cached bitmap means later listeners see the temporary image instead of an older
    // download.
    clearMemoryBitmap();

    for (Listener listener : listeners) {
      listener.onUserImageUpdated(tempUserBitmap);
    }
  }

  private void fetchImage(String url) {
    // Returns without a callback, so listeners are never notified for a blank url or the default
    // image.
    if (Strings.isBlank(url) || url.contains("default-profile-image.png")) {
      // Blank urls and the default profile image are not downloaded.
      SquareLog.info("Skipping download of %s. It was empty or the default image.", url);
      return;
    }
    // Using a retrying bitmap callback, which will retry a finite number of times if the download
    // of the bitmap failed.
    bitmaps.getLoggedInUserCache().fetch(url, new RetryingBitmapCallback(url));
  }

  /**
   * Clears any references to image resources and notifies all listeners that there is no
   * image anymore.
   */
  @Override public void dispose() {
    clearTemporaryBitmap();
    clearMemoryBitmap();

    // Tell listeners that the image is gone.
    for (Listener listener : listeners) {
      // Listeners stay registered after dispose; only the images are released.
      listener.onUserImageUpdated(null);
    }
  }

  private void clearTemporaryBitmap() {
    tempUserBitmap = null;
  }

  private void clearMemoryBitmap() {
    cachedBitmap = null;
  }

  /**
   * Each callback is tied to one url; a result for a url that is no longer current is discarded.
   */
  private final class RetryingBitmapCallback implements BitmapCallback {

    private final String url;
    private static final int RETRY_INTERVAL_MS = 15000;
    private int retryCount = 0;
    private static final int MAX_RETRIES = 10;

    private RetryingBitmapCallback(String url) {
      this.url = Objects.nonNull(url, "url");
    }

    @Override public void bitmapAvailable(String url, Bitmap bitmap) {
      // A response that arrives after setImageUrl or clearImage changed the url must not overwrite
      // the newer state.
      if (userReplaced()) {
        SquareLog.info("Ignoring recieved bitmap (%s). User was replaced while the request "
            + "was in flight.", url);
        return;
      }

      cachedBitmap = new CachedBitmap(url, bitmap);

      for (Listener listener : listeners) {
        listener.onUserImageUpdated(bitmap);
      }

      // The temporary bitmap is dropped only after the real image has gone to every listener.
      clearTemporaryBitmap();
    }

    @Override public void bitmapFailed(final String url, String reason) {
      if (userReplaced()) {
        SquareLog.warning("Failed to download user profile image on (%s). Not retrying "
            + "(user was replaced).", url);
      } else if (retryCount < MAX_RETRIES) {
        SquareLog.warning("Failed to download user profile image on (%s). Retrying.", url);
        // With MAX_RETRIES at 10 and 15 seconds per retry, a url is retried for about 150 seconds
        // before giving up.
        retryCount++;
        // The retry is posted to the main thread, so the reload runs there after the delay.
        mainThread.executeDelayed(new Runnable() {
          @Override public void run() {
            bitmaps.getLoggedInUserCache().fetch(url, RetryingBitmapCallback.this);
          }
        }, RETRY_INTERVAL_MS);
      } else {
        SquareLog.warning("Failed to download user profile image on (%s). Giving up after %d "
            + "retries.", url, retryCount);
      }
    }

    private boolean userReplaced() {
      // A null current url counts as replaced, so clearImage stops pending callbacks and retries.
      return (imageUrl == null || !imageUrl.equals(url));
    }

    /**
     * Equality by url alone makes two callbacks for the same url interchangeable for the cache.
     */
    @Override public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (o instanceof RetryingBitmapCallback) {
        RetryingBitmapCallback rhs = (RetryingBitmapCallback) o;
        return this.url.equals(rhs.url);
      }
      return false;
    }

    @Override public int hashCode() {
      return url.hashCode();
    }
  }

  private static final class CachedBitmap {
    private final String url;
    private final Bitmap bitmap;

    private CachedBitmap(String url, Bitmap bitmap) {
      // Both fields must be non-null; a null download result fails here.
      this.url = Objects.nonNull(url, "url");
      this.bitmap = Objects.nonNull(bitmap, "bitmap");
    }
  }
}
