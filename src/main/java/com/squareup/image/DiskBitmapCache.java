/*
 * Stores bitmaps as compressed files in one directory and serves them back by key; the base class
 * handles misses through the delegate. put writes a file and then trims the directory. getCached
 * decodes a file and refreshes its modification time, which trim uses to pick the least recently
 * used files to delete. Both ignore blank keys.
 */
package com.squareup.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.logging.SquareLog;
import com.squareup.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A bitmap cache backed by files in one directory, one file per key, named by the key's MD5.
 * Once the files pass maxBytes the least recently used are deleted. A miss goes to the delegate.
 */
public class DiskBitmapCache extends AbstractBitmapCache {

  private final long maxBytes;
  private final File directory;

  public DiskBitmapCache(long maxBytes, File directory, BitmapFetcher delegate) {
    super(delegate);
    this.maxBytes = maxBytes;
    this.directory = directory;
  }

  @Override public void put(String key, Bitmap bitmap) {
    if (Strings.isBlank(key) || bitmap == null) {
      return;
    }
    File file = fileFor(key);
    // Writing to a temporary name and renaming afterwards means getCached never decodes a
    // half-written file under the key's name.
    File temp = new File(directory, file.getName() + ".tmp");
    try {
      directory.mkdirs();
      OutputStream out = new FileOutputStream(temp);
      boolean written;
      try {
        // PNG keeps transparency; opaque images are smaller as JPEG.
        written = bitmap.hasAlpha()
            ? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            : bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      } finally {
        out.close();
      }
      // A failed compress or rename leaves no file behind: the temporary one is deleted and trim
      // is skipped.
      if (!written || !temp.renameTo(file)) {
        SquareLog.warning("Unable to write bitmap cache file %s", file);
        temp.delete();
        return;
      }
    } catch (IOException e) {
      SquareLog.warning("Unable to write bitmap cache file " + file, e);
      temp.delete();
      return;
    }
    trim();
  }

  @Override public Bitmap getCached(String key) {
    if (Strings.isBlank(key)) {
      return null;
    }
    File file = fileFor(key);
    if (!file.isFile()) {
      return null;
    }
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
    if (bitmap == null) {
      // Unreadable file; drop it so the next fetch downloads again.
      file.delete();
    } else {
      // The modification time orders files for eviction.
      file.setLastModified(System.currentTimeMillis());
    }
    return bitmap;
  }

  @Override public void clear() {
    File[] files = directory.listFiles();
    // listFiles returns null when the directory does not exist or cannot be read, and then there
    // is nothing to delete.
    if (files == null) {
      return;
    }
    for (File file : files) {
      file.delete();
    }
  }

  /** Deletes the least recently used files until the directory holds at most maxBytes. */
  private void trim() {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    long total = 0;
    for (File file : files) {
      total += file.length();
    }
    if (total <= maxBytes) {
      return;
    }
    // Oldest modification time first. Example: maxBytes 100 with files of 60, 50 and 30 bytes,
    // oldest to newest, totals 140; deleting the 60-byte file leaves 80 and the loop stops.
    Arrays.sort(files, new Comparator<File>() {
      @Override public int compare(File lhs, File rhs) {
        long l = lhs.lastModified();
        long r = rhs.lastModified();
        return l < r ? -1 : (l == r ? 0 : 1);
      }
    });
    for (int i = 0; i < files.length && total > maxBytes; i++) {
      long length = files[i].length();
      // A file that cannot be deleted is skipped and still counts toward the total.
      if (files[i].delete()) {
        total -= length;
      }
    }
  }

  private File fileFor(String key) {
    String name;
    try {
      name = Strings.createMD5Hash(key);
    } catch (NoSuchAlgorithmException e) {
      // Without MD5, the key's hash code in hex names the file instead.
      name = Integer.toHexString(key.hashCode());
    }
    return new File(directory, name);
  }
}
