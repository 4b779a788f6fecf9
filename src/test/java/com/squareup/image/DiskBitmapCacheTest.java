/*
 * Checks that the disk bitmap cache keeps its files under a byte cap and evicts the least recently
 * used file when a new one does not fit.
 */
package com.squareup.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DiskBitmapCacheTest {
  /**
   * A fresh folder for each test, deleted when it ends.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  @Test public void keepsFilesUnderTheCapEvictingTheLeastRecentlyUsed() {
    File directory = new File(folder.getRoot(), "cache");
    Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    // With no cap, this write cannot evict, so it gives the size of one cached file.
    new DiskBitmapCache(Long.MAX_VALUE, directory, null).put("a", bitmap);
    assertEquals("0cc175b9c0f1b6a831c399e269772661", directory.listFiles()[0].getName()); // MD5
    long size = directory.listFiles()[0].length();
    // Dates "a" three seconds back, so the later age call, which only dates files written within
    // the last second, leaves it alone.
    age(directory, 3000);

    // Room for two files.
    DiskBitmapCache cache = new DiskBitmapCache(size * 5 / 2, directory, null);
    cache.put("b", bitmap);
    age(directory, 2000);
    assertNotNull(cache.getCached("a")); // "a" is now the most recently used.
    // The third file is over the cap, so one is evicted; the assertions expect "b", last used
    // longest ago.
    cache.put("c", bitmap);

    assertEquals(2, directory.listFiles().length);
    assertNotNull(cache.getCached("a"));
    assertNull(cache.getCached("b"));
    assertNotNull(cache.getCached("c"));
  }

  /** Dates every file not dated yet as written {@code millis} ago. */
  private static void age(File directory, long millis) {
    long now = System.currentTimeMillis();
    for (File file : directory.listFiles()) {
      if (file.lastModified() > now - 1000) file.setLastModified(now - millis);
    }
  }
}
