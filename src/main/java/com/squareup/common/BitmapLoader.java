package com.squareup.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.image.Transformation2;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.FileOperations;
import com.squareup.ui.Bitmaps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import retrofit.io.Files;
import retrofit.io.MimeType;
import retrofit.io.TypedFile;

/**
 * Writes and loads {@link Bitmap}s to disk via files
 */
public class BitmapLoader {

  private static final String ASSET_PREFIX = "file:///android_asset/";
  private static final int ASSET_PREFIX_LENGTH = ASSET_PREFIX.length();

  /** Default size to resize scaled images to, in pixels. */
  public static final int DEFAULT_SIZE = 512;

  /**
   * @param assetUri of the form "file:///android_asset/assets-path".
   * @throws java.io.IOException if the asset cannot be opened.
   */
  public static Bitmap decodeAsset(Context context, String assetUri) throws IOException {
    // Assumes assetUri starts with ASSET_PREFIX; check with isAssetUri first, since a shorter
    // string throws StringIndexOutOfBoundsException.
    String assetPath = assetUri.substring(ASSET_PREFIX_LENGTH);
    InputStream in = context.getAssets().open(assetPath);
    try {
      return BitmapFactory.decodeStream(in);
    } finally {
      in.close();
    }
  }

  public static MimeType mimeTypeFromFile(File f, MimeType defaultType) {
    String path = f.getName();
    int dot = path.lastIndexOf('.');
    // The name must contain a dot; an empty extension from a trailing dot matches no type and
    // falls back to defaultType.
    if (dot > -1 && dot < path.length()) {
      String ext = path.substring(dot + 1).toLowerCase();
      for (MimeType mimeType : MimeType.values()) {
        if (mimeType.extension().equals(ext)) {
          return mimeType;
        }
      }
    }
    return defaultType;
  }

  /**
   * Expects at least six bytes, which HeaderSniffingStream guarantees before calling.
   */
  private static MimeType detectMimeType(byte[] header) throws IOException {
    if (header[0] == (byte) 0x89
        && header[1] == 0x50
        && header[2] == 0x4E
        && header[3] == 0x47) {
      return MimeType.PNG;
    } else if (header[0] == (byte) 0xFF
        && header[1] == (byte) 0xD8) {
      return MimeType.JPEG;
    } else if (header[0] == 'G'
        && header[1] == 'I'
        && header[2] == 'F'
        && header[3] == '8'
        && (header[4] == '7' || header[4] == '9')
        && header[5] == 'a') {
      return MimeType.GIF;
    } else {
      throw new IOException("Unrecognized image header: " + Arrays.toString(header));
    }
  }

  /**
   * Resize an image on disk from a local {@link Uri} target to a destination {@link File}.
   * The source image's orientation is preserved in the destination image.
   *
   * @param size The size in pixels to scale the image to.
   * @param delivery The callback to deliver the resized image.  Always called on main thread.
   */
  public static void resizeFromUri(final Resources resources, final ContentResolver resolver,
      final Uri targetUri, final File destination, final int size,
      AsyncCallback<TypedFile> delivery) {
    // Wrapping happens here on the caller's thread so the Handler inside binds to it, not to the
    // worker thread.
    delivery = new MainThreadCallback<TypedFile>(delivery);
    final AsyncCallback<TypedFile> finalDelivery = delivery;
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        Bitmap source = null; // so that finally works for i/o errors
        try {
          HeaderSniffingStream in = new HeaderSniffingStream(resolver.openInputStream(targetUri));
          // The copy goes through the sniffing stream so the image type is checked during the
          // single pass over the data.
          Files.copy(in, destination);

          // Too few bytes were read to detect the image type.
          if (in.detectedType == null) {
            throw new IOException("Insufficient data.");
          }

          // Orientation must be read from the raw copy before writeJpeg overwrites it, because the
          // re-encoded JPEG carries no EXIF data.
          ImageOrientation.Orientation orientation = ImageOrientation.readOrientation(destination);

          source = Bitmaps.decode(Bitmaps.fromFile(destination)).scale(size).square()
              .rotateFrom(orientation).create(resources);
          if (source == null) {
            throw new IOException("Unable to scale bitmap.");
          }
          writeJpeg(source, destination);
          finalDelivery.onSuccess(new TypedFile(destination, MimeType.JPEG));
        } catch (IOException e) {
          // On failure the partial or unscaled file is removed so no stale image is left at
          // destination.
          FileOperations.delete(destination);
          finalDelivery.onError(e);
        } finally {
          // Recycled even after success, since the pixels are already written to disk.
          if (source != null) source.recycle();
        }
      }
    });
  }

  /**
   * Downsample the source image file in place, writing it as JPEG.
   * @param size The size in pixels to scale the image to.
   * @param delivery The callback to deliver the resized image.  Always called on main thread.
   */
  public static void downsampleFile(final Resources resources, final File src, final int size,
      AsyncCallback<TypedFile> delivery) {
    final AsyncCallback<TypedFile> finalDelivery = new MainThreadCallback<TypedFile>(delivery);
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        ImageOrientation.Orientation orientation = ImageOrientation.readOrientation(src);

        SquareLog.debug("Downsampling %d byte file: %s", src.length(), src);
        // Unlike resizeFromUri, rotation is applied before scaling and squaring here.
        Bitmap result = Bitmaps.decode(Bitmaps.fromFile(src)).rotateFrom(orientation).scale(size)
            .square().create(resources);
        if (result == null) {
          finalDelivery.onError(new IllegalStateException(
              "No bitmap to write, probably no data in source file " + src.getAbsolutePath()));
          // Returning early skips the finally below, which would otherwise call recycle on null.
          return;
        }
        try {
          writeJpeg(result, src);
          SquareLog.debug("After compression, file length is %d bytes.", src.length());
          finalDelivery.onSuccess(new TypedFile(src, MimeType.JPEG));
        } catch (IOException e) {
          finalDelivery.onError(e);
        } finally {
          result.recycle();
        }
      }
    });
  }

  /**
   * Loads file into {@code target}. This must be called from UI thread.
   */
  public static void loadInto(final File file, final ImageView target,
      final Transformation2 transformation) {
    loadBitmap(file, new AsyncCallback<Bitmap>() {
      @Override
      public void onSuccess(Bitmap bitmap) {
        target.setImageBitmap(bitmap);
      }

      @Override
      public void onError(Throwable throwable) {
      }
    }, transformation);
  }

  /**
   * Decodes an {@link android.graphics.Bitmap} from a file. Performs the work on a background
   * thread, and delivers the result on the calling thread.
   * Performs no rotation.
   *
   * @param file the file to decode.
   * @param delivery will receive the bitmap. Not called if no bitmap could be loaded.
   * Called on the calling thread after this call has returned.
   */
  public static void loadBitmap(final File file, AsyncCallback<Bitmap> delivery,
      final Transformation2 transformation) {
    if (file == null) {
      throw new NullPointerException("File cannot be null");
    }

    // Created on the calling thread so BitmapDelivery runs there, and that thread needs a looper.
    final Handler handler = new Handler();
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        // A failed decode only logs; delivery is never called in that case.
        if (bitmap == null) {
          SquareLog.warning("Failed to load %s from file system.", file.getPath());
          return;
        }

        final Bitmap target = transformation != null ? transformation.transform(bitmap) : bitmap;
        handler.post(new BitmapDelivery(target, delivery));
      }
    });
  }

  /** True if the given String is of the form "file:///android_asset/assets-path". */
  public static boolean isAssetUri(String maybeAssetUri) {
    return maybeAssetUri != null
        && maybeAssetUri.startsWith(ASSET_PREFIX)
        && maybeAssetUri.length() > ASSET_PREFIX_LENGTH;
  }

  private static void writeJpeg(Bitmap bitmap, File destination) throws IOException {
    OutputStream out = new FileOutputStream(destination);
    try {
      // Quality is 95 on a 0 to 100 scale; a compress failure only logs, leaving a possibly empty
      // file that is still reported as success.
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
        SquareLog.warning("Unable to compress bitmap to %s", destination);
      }
    }
    finally {
      out.close();
    }
  }


  private static class BitmapDelivery implements Runnable {
    private final Bitmap bitmap;
    private final AsyncCallback<Bitmap> callback;

    public BitmapDelivery(Bitmap bitmap, AsyncCallback<Bitmap> callback) {
      this.bitmap = bitmap;
      this.callback = callback;
    }

    @Override public void run() {
      if (bitmap != null) {
        callback.onSuccess(bitmap);
      }
    }
  }

  private static final int HEADER_LENGTH = 6;

  /**
   * Copies the first HEADER_LENGTH bytes while they pass through and detects the type once all six
   * have been seen.
   */
  private static class HeaderSniffingStream extends FilterInputStream {
    private final byte[] header = new byte[HEADER_LENGTH];
    private int headerCount = 0;
    private MimeType detectedType;

    private HeaderSniffingStream(InputStream in) {
      super(in);
    }

    @Override public int read() throws IOException {
      // Only bulk reads are tracked, so single-byte reads are refused instead of slipping past the
      // header capture.
      throw new UnsupportedOperationException();
    }

    @Override public int read(byte[] buffer) throws IOException {
      return read(buffer, 0, buffer.length);
    }

    @Override public int read(byte[] buffer, int byteOffset, int byteCount)
        throws IOException {
      int count = super.read(buffer, byteOffset, byteCount);
      if (headerCount < HEADER_LENGTH && count > 0) {
        // Copies only as much as still fits, e.g. headerCount 4 and count 100 copies 2 bytes.
        System.arraycopy(buffer, byteOffset, header, headerCount,
            Math.min(count, HEADER_LENGTH - headerCount));
        // Can pass HEADER_LENGTH; that only matters for the check below, which then fires exactly
        // once.
        headerCount += count;

        if (headerCount >= HEADER_LENGTH) {
          // An unrecognized header throws IOException out of read, which aborts the copy.
          detectedType = detectMimeType(header);
        }
      }
      return count;
    }
  }
}
