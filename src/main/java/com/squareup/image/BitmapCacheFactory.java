/*
 * Builds and memoizes the image-loading objects: three HTTP downloaders sharing one five-thread
 * download pool, two disk caches in named folders under the app cache directory, and transforming
 * fetchers on one single-thread executor. Each getter creates its object on first call and returns
 * the same instance afterwards. The injected mainThread and context must be set before any getter
 * runs, since construction reads them. Profile images flow from the medium downloader through the
 * "users" disk cache into an async transformer.
 */
package com.squareup.image;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.Application;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;

import retrofit.core.MainThread;

/**
 * Factory for constructing our bitmap caches and downloaders.
 */
public abstract class BitmapCacheFactory {

  /**
   * Same 1 MB value as the download and large buffers, so the three downloaders get equal buffer
   * sizes.
   */
  private static final long THUMBNAIL_BUFFER_BYTES = 1 * 1024 * 1024;

  private static final long DOWNLOAD_BUFFER_BYTES = 1 * 1024 * 1024;

  /**
   * The default file cache size (3MB).
   */
  public static final long DEFAULT_FILE_CACHE_SIZE = 3 * 1024 * 1024;

  /**
   * The size of our largest images: 1 MB.
   */
  private static final long LARGE_BUFFER_BYTES = 1 * 1024 * 1024;


  @Inject private MainThread mainThread;
  @Inject private Provider<HttpClient> httpClientProvider;
  @Inject @Application protected Context context;

  private ExecutorService downloadExecutor;

  /**
   * Filled lazily by the getters below; null means not yet built.
   */
  private BitmapFetcher largeDownloaderCache, mediumDownloaderCache, smallDownloaderCache;
  private Executor transformExecutorCache;
  private BitmapFetcher usersCache, loggedInCache;

  /** Get a downloader for large images. */
  protected BitmapFetcher largeDownloader() {
    if (largeDownloaderCache == null) {
      largeDownloaderCache =
          new HttpBitmapFetcher(getDownloadExecutor(), mainThread, LARGE_BUFFER_BYTES);
    }
    return largeDownloaderCache;
  }

  /**
   * Get a downloader for medium images.
   */
  public BitmapFetcher mediumDownloader() {
    if (mediumDownloaderCache == null) {
      mediumDownloaderCache =
          new HttpBitmapFetcher(getDownloadExecutor(), mainThread, THUMBNAIL_BUFFER_BYTES);
    }
    return mediumDownloaderCache;
  }

  /** Get a downloader for small images. */
  protected BitmapFetcher smallDownloader() {
    if (smallDownloaderCache == null) {
      smallDownloaderCache =
          new HttpBitmapFetcher(getDownloadExecutor(), mainThread, DOWNLOAD_BUFFER_BYTES);
    }
    return smallDownloaderCache;
  }


  /** Get the disk cache for logged-in users. */
  public BitmapFetcher getLoggedInUserCache() {
    if (loggedInCache == null) {
      // Uses a 3 MB cap and the medium downloader, like the users cache, but a separate
      // "logged-in" folder, so the two caches keep their files apart.
      loggedInCache =
          new DiskBitmapCache(DEFAULT_FILE_CACHE_SIZE, getCacheDir("logged-in"), mediumDownloader());
    }
    return loggedInCache;
  }


  private BitmapFetcher getUsersCache() {
    if (usersCache == null) {
      usersCache =
          new DiskBitmapCache(DEFAULT_FILE_CACHE_SIZE, getCacheDir("users"), mediumDownloader());
    }
    return usersCache;
  }

  private ExecutorService getDownloadExecutor() {
    if (downloadExecutor == null) {
      // Five threads are shared by all three downloaders, so at most five of their tasks run at
      // once.
      downloadExecutor =
          Executors.newFixedThreadPool(5,
              com.squareup.common.ThreadFactories.namedThreadFactory("BitmapDownload"));
    }
    return downloadExecutor;
  }

  protected BitmapFetcher createProfileTransformerSource(Transformation2 transformation2) {
    return createTransformerSource(getUsersCache(), transformation2);
  }

  protected BitmapFetcher createTransformerSource(BitmapFetcher source,
      Transformation2 transformation) {
    return new AsyncTransformingFetcher(getTransformerExecutor(), mainThread, source,
        transformation);
  }

  protected File getCacheDir(String path) {
    File cacheDir = new File(context.getCacheDir(), path);
    // mkdir creates only this last folder; the parent comes from context.getCacheDir().
    if (!cacheDir.exists()) {
      cacheDir.mkdir();
    }
    return cacheDir;
  }

  protected Executor getTransformerExecutor() {
    if (transformExecutorCache == null) {
      // A single thread runs transformations one at a time, in submission order.
      transformExecutorCache =
          Executors.newSingleThreadExecutor(
              com.squareup.common.ThreadFactories.namedThreadFactory("BitmapTransform"));
    }
    return transformExecutorCache;
  }

}
