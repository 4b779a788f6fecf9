/*
 * Builds the app's bitmap fetchers, each an in-memory LruBitmapCache over a source: a downloader
 * from the base factory, a disk cache, or a transform applied over another source. Every getter
 * creates its cache on the first call and keeps it in a field, so later calls return the same
 * instance. The merchant list cache reads from the merchant detail cache, so asking for it also
 * creates the detail cache. clearAllCaches clears only the caches that exist and keeps them for
 * reuse.
 */
package com.squareup.cardcase.bitmaps;

import android.content.res.Resources;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.image.BitmapCacheFactory;
import com.squareup.image.BitmapFetcher;
import com.squareup.image.DiskBitmapCache;
import com.squareup.image.LruBitmapCache;
import com.squareup.image.RoundedCornerTransform2;
import com.squareup.image.ShadowTabTransform;
import com.squareup.cardcase.R;

/**
 * All bitmap caches for this app.  Lazily created on demand.
 * Limits the total number of cached bitmaps.
 */
@Singleton
public class CardCaseBitmaps extends BitmapCacheFactory {
  private LruBitmapCache merchantCard;
  private LruBitmapCache curated;
  private LruBitmapCache merchantPhoto;
  private LruBitmapCache merchantList;
  private LruBitmapCache receiptItem;
  private LruBitmapCache historyItem;

  private final Resources resources;

  @Inject public CardCaseBitmaps(Resources resources) {
    this.resources = resources;
  }

  // Not kept by this factory; every call creates a new cache.
  public BitmapFetcher createTwitterCache() {
    return new LruBitmapCache(40, mediumDownloader());
  }

  /**
   * Three layers: the in-memory cache, then a disk cache in the "curated" cache directory, then
   * the large downloader.
   */
  public BitmapFetcher getCuratedCache() {
    if (curated == null) {
      // Curated images are also stored on disk (3 MB).
      BitmapFetcher fileCache =
          new DiskBitmapCache(3145728L, getCacheDir("curated"), largeDownloader());

      curated = new LruBitmapCache(5, fileCache);
    }
    return curated;
  }

  /**
   * The same instance is the source of the merchant list cache, so clearing or replacing it
   * affects that cache as well.
   */
  public BitmapFetcher getMerchantDetailCache() {
    if (merchantCard == null) {
      merchantCard = new LruBitmapCache(10, mediumDownloader());
    }
    return merchantCard;
  }

  /**
   * Uses createProfileTransformerSource with a ShadowTabTransform, unlike the other transformed
   * caches, which use createTransformerSource.
   */
  public BitmapFetcher getMerchantPhotoCache() {
    if (merchantPhoto == null) {
      ShadowTabTransform transformer = new ShadowTabTransform();
      BitmapFetcher bitmapFetcher = createProfileTransformerSource(transformer);
      merchantPhoto = new LruBitmapCache(2, bitmapFetcher);
    }
    return merchantPhoto;
  }

  /** Just a small rounded corner version of the merchant detail images. */
  public BitmapFetcher getMerchantListCache() {
    if (merchantList == null) {
      // getDimensionPixelSize converts the dimension resource to whole pixels for the current
      // screen. The visit history cache uses the same dimension but passes true instead of false
      // to RoundedCornerTransform2.
      final int size = resources.getDimensionPixelSize(R.dimen.holo_touchable_item_height);

      // Built on top of the merchant detail cache.
      BitmapFetcher transformerSource = createTransformerSource(
          getMerchantDetailCache(), new RoundedCornerTransform2(size, resources, false));
      merchantList = new LruBitmapCache(40, transformerSource);
    }
    return merchantList;
  }

  public BitmapFetcher getReceiptItemCache() {
    if (receiptItem == null) {
      final int size = resources.getDimensionPixelSize(R.dimen.receipt_detail_item_image_size);
      // Uses the two-argument RoundedCornerTransform2 constructor, unlike the list and history
      // caches.
      BitmapFetcher rounded = createTransformerSource(mediumDownloader(), new RoundedCornerTransform2(size, resources));
      receiptItem = new LruBitmapCache(10, rounded);
    }
    return receiptItem;
  }

  public BitmapFetcher getVisitHistoryItemCache() {
    if (historyItem == null) {
      final int size = resources.getDimensionPixelSize(R.dimen.holo_touchable_item_height);
      BitmapFetcher rounded = createTransformerSource(
          mediumDownloader(), new RoundedCornerTransform2(size, resources, true));
      historyItem = new LruBitmapCache(10, rounded);
    }
    return historyItem;
  }

  /**
   * Fields are not reset to null, so getters return these same cleared instances afterward and do
   * not rebuild them.
   */
  public void clearAllCaches() {
    clear(merchantCard);
    clear(curated);
    clear(merchantPhoto);
    clear(merchantList);
    clear(receiptItem);
    clear(historyItem);
  }

  /**
   * Caches whose getter was never called are still null, so this check is needed.
   */
  private static void clear(LruBitmapCache cache) {
    if (cache != null) cache.clear();
  }
}
