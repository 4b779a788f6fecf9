/*
 * Loads bitmaps over HTTP. fetch queues a Download on the download executor and records it in
 * pending under its URL. The Download reads and decodes the body within the bufferBytes limit,
 * then posts the result or a failure message through mainThread; there it is dropped from pending
 * before its callback runs. Each Download's state moves once, from QUEUED to either RUNNING or
 * CANCELLED, so cancel fails only downloads that have not started and every callback is told once.
 */
package com.squareup.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.common.ExposedByteArrayStream;
import com.squareup.logging.SquareLog;
import com.squareup.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.core.MainThread;

/**
 * Downloads and decodes bitmaps on the download executor and delivers them on the main thread.
 * Every fetch is its own download, so each callback gets its own bitmap and may recycle it.
 */
public class HttpBitmapFetcher implements BitmapFetcher {

  private static final int CONNECT_TIMEOUT_MS = 15000;
  private static final int READ_TIMEOUT_MS = 30000;

  private final Executor downloadExecutor;
  private final MainThread mainThread;
  private final long bufferBytes;

  /** Downloads not yet delivered, by URL. Only touched on the main thread. */
  private final Map<String, List<Download>> pending = new HashMap<String, List<Download>>();

  /**
   * @param bufferBytes the largest image, in bytes, that is read; a bigger one fails.
   */
  public HttpBitmapFetcher(Executor downloadExecutor, MainThread mainThread, long bufferBytes) {
    this.downloadExecutor = downloadExecutor;
    this.mainThread = mainThread;
    this.bufferBytes = bufferBytes;
  }

  @Override public void fetch(final String url, final BitmapCallback callback) {
    if (Strings.isBlank(url)) {
      // A blank URL fails without a download or a pending entry, but is still delivered through
      // mainThread.
      mainThread.execute(new Runnable() {
        @Override public void run() {
          callback.bitmapFailed(url, "No url.");
        }
      });
      return;
    }

    Download download = new Download(url, callback);
    // Several fetches of one URL each get their own Download in the same list; cancel and finished
    // both work on that list.
    List<Download> downloads = pending.get(url);
    if (downloads == null) {
      downloads = new ArrayList<Download>();
      pending.put(url, downloads);
    }
    downloads.add(download);
    downloadExecutor.execute(download);
  }

  /**
   * Downloads of url that have not started are dropped and their callbacks told of the failure;
   * downloads already running finish and deliver as usual.
   */
  @Override public void cancel(String url) {
    List<Download> downloads = pending.get(url);
    if (downloads == null) {
      return;
    }
    // The loop walks a copy, so finished may change the list while the loop runs.
    for (Download download : new ArrayList<Download>(downloads)) {
      // This compare-and-set loses to a Download whose run has already claimed it, so a running
      // download is never also cancelled.
      if (download.state.compareAndSet(Download.QUEUED, Download.CANCELLED)) {
        download.deliver(null, "Cancelled.");
      }
    }
  }

  private void finished(Download download) {
    List<Download> downloads = pending.get(download.url);
    if (downloads != null) {
      downloads.remove(download);
      // Removing an empty list keeps pending limited to URLs that still have undelivered
      // downloads.
      if (downloads.isEmpty()) {
        pending.remove(download.url);
      }
    }
  }

  private Bitmap download(String url) throws IOException {
    URLConnection connection = new URL(url).openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    try {
      // Non-HTTP connections skip the status check and the disconnect.
      if (connection instanceof HttpURLConnection) {
        int code = ((HttpURLConnection) connection).getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + code + " for " + url);
        }
      }
      // getContentLength gives -1 when the length is unknown, which passes this check. Example:
      // with bufferBytes 100000, a length of 150000 fails here before any body is read.
      long length = connection.getContentLength();
      if (length > bufferBytes) {
        throw new IOException("Image of " + length + " bytes is larger than " + bufferBytes);
      }

      // A known length sizes the buffer exactly; otherwise the buffer starts at 8192 bytes.
      ExposedByteArrayStream bytes = new ExposedByteArrayStream(length > 0 ? (int) length : 8192);
      InputStream in = connection.getInputStream();
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          // The check comes before each write, so the stream never holds more than bufferBytes,
          // even when the header was missing or wrong.
          if (bytes.size() + n > bufferBytes) {
            throw new IOException("Image is larger than " + bufferBytes + " bytes: " + url);
          }
          bytes.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }

      // Only the first size() bytes of the buffer are decoded.
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.getBuffer(), 0, bytes.size());
      if (bitmap == null) {
        throw new IOException("Unable to decode image from " + url);
      }
      return bitmap;
    } finally {
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }

  private class Download implements Runnable {
    static final int QUEUED = 0;
    static final int RUNNING = 1;
    static final int CANCELLED = 2;

    final String url;
    final BitmapCallback callback;
    final AtomicInteger state = new AtomicInteger(QUEUED);

    Download(String url, BitmapCallback callback) {
      this.url = url;
      this.callback = callback;
    }

    @Override public void run() {
      // A cancelled download has already told its callback.
      if (!state.compareAndSet(QUEUED, RUNNING)) {
        return;
      }
      Bitmap bitmap = null;
      String message = null;
      try {
        bitmap = download(url);
      } catch (IOException e) {
        message = e.toString();
      } catch (RuntimeException e) {
        // Runtime exceptions become a failure as well, so the callback hears of every outcome.
        message = e.toString();
      }
      if (message != null) {
        SquareLog.warning("Bitmap download failed: %s", message);
      }
      deliver(bitmap, message);
    }

    void deliver(final Bitmap bitmap, final String message) {
      mainThread.execute(new Runnable() {
        @Override public void run() {
          // Removing the Download from pending first means cancel can no longer reach it once its
          // callback runs.
          finished(Download.this);
          if (bitmap != null) {
            callback.bitmapAvailable(url, bitmap);
          } else {
            callback.bitmapFailed(url, message);
          }
        }
      });
    }
  }
}
