/*
 * Decodes, resizes and decorates bitmaps taken from an existing bitmap, a file or a resource. A
 * BitmapSource hides where the pixels come from and whether the decoded bitmap may be freed.
 * decode() wraps a source in a Builder, whose setters collect scaling, squaring, rotation, rounded
 * corners with a border, or a framing image; create() then decodes a downsampled copy, draws it
 * onto a fresh ARGB_8888 bitmap and recycles the intermediate when the source allows. Separately,
 * a static cache keeps unscaled resource bitmaps by id, and performSimpleScale redraws an existing
 * bitmap at a scale factor.
 */
package com.squareup.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.common.ImageOrientation;
import com.squareup.common.Numbers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Bitmaps {
  /**
   * Bitmaps shared by resource id, so they can be reused many times over orientation changes
   * and recycling of activities.
   */
  private static Map<Integer, Bitmap> sharedBitmaps = new HashMap<Integer, Bitmap>();

  /**
   * Create a bitmap from a resource, without density scaling.
   */
  public static Bitmap getBitmap(Resources r, int resId) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Turning off inScaled keeps the resource's stored pixel size instead of resizing it to the
    // screen density.
    opts.inScaled = false;
    return BitmapFactory.decodeResource(r, resId, opts);
  }

  /**
   * Create a bitmap from a resource once and cache it for later calls.
   */
  public static Bitmap getSharedBitmap(Resources r, int resId) {
    // The cache has no locking and never evicts entries. A decode that yields null stores null, so
    // the next call for that id decodes again.
    Bitmap bitmap = sharedBitmaps.get(resId);
    if (bitmap == null) {
      bitmap = getBitmap(r, resId);
      sharedBitmaps.put(resId, bitmap);
    }
    return bitmap;
  }

  /**
   * Anti-aliasing and bitmap filtering give smoother resizes. The paint is shared by every
   * performSimpleScale call, which locks on it while drawing.
   */
  private static final Paint RESIZE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public static Builder decode(BitmapSource src) {
    return new Builder(src);
  }

  public static BitmapSource fromBitmap(final Bitmap orig) {
    return new BitmapSource() {
      @Override public Bitmap decode(BitmapFactory.Options opts) {
        Bitmap result;
        // A bounds-only request gets the wrapped bitmap's size without any decoding. Any other
        // request gets the same bitmap object, so inSampleSize is ignored and no downsampling
        // happens here.
        if (opts != null && opts.inJustDecodeBounds) {
          opts.outWidth = orig.getWidth();
          opts.outHeight = orig.getHeight();
          result = null;
        } else {
          result = orig;
        }
        return result;
      }

      // The caller owns the wrapped bitmap, so create() must not recycle it after drawing.
      @Override public boolean recycleOriginal() {
        return false;
      }
    };
  }

  public static BitmapSource fromFile(final File file) {
    return new BitmapSource() {
      @Override public Bitmap decode(BitmapFactory.Options opts) {
        return BitmapFactory.decodeFile(file.getPath(), opts);
      }

      // Each decode produces a new intermediate bitmap that create() alone holds, so it may be
      // recycled once drawn.
      @Override public boolean recycleOriginal() {
        return true;
      }
    };
  }

  public static BitmapSource fromResource(final Resources r, final int id) {
    return new BitmapSource() {
      @Override public Bitmap decode(BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(r, id, opts);
      }

      @Override public boolean recycleOriginal() {
        return true;
      }
    };
  }

  /**
   * decode must fill outWidth and outHeight when opts.inJustDecodeBounds is set, because
   * decodeScaleDown reads the size that way. recycleOriginal tells create() whether the decoded
   * bitmap is its own to free.
   */
  public interface BitmapSource {
    Bitmap decode(BitmapFactory.Options opts);

    boolean recycleOriginal();
  }

  public static class Builder {
    private final BitmapSource source;
    /**
     * 0, the default, means no scaling: the output keeps the image's longer side, or its shorter
     * side when square() is set.
     */
    private int targetSize;
    private float cornerRadius;
    private float borderWidth;
    private int borderColor;
    /**
     * -1 means no frame. A frame is drawn only when cornerRadius is not positive, because rounded
     * corners take precedence.
     */
    private int frameResourceId = -1;
    private int frameInset;
    private ImageOrientation.Orientation rotateFrom = ImageOrientation.Orientation.NORMAL;
    private boolean square;

    private Builder(BitmapSource src) {
      this.source = src;
    }

    public Builder scale(int targetSize) {
      this.targetSize = targetSize;
      return this;
    }

    public Builder roundCorners(float cornerRadius, float borderWidth, int borderColor) {
      this.cornerRadius = cornerRadius;
      this.borderWidth = borderWidth;
      this.borderColor = borderColor;
      return this;
    }

    public Builder rotateFrom(ImageOrientation.Orientation value) {
      this.rotateFrom = value;
      return this;
    }

    public Builder square() {
      return square(true);
    }

    public Builder square(boolean toggle) {
      this.square = toggle;
      return this;
    }

    public Builder frame(int frameResourceId, int inset) {
      this.frameResourceId = frameResourceId;
      this.frameInset = inset;
      return this;
    }

    /**
     * Returns null when the source decodes to nothing. Otherwise it sizes the output with
     * scaleRect from the already downsampled bitmap. It then draws the image in one of three ways:
     * clipped to rounded corners, placed inside a frame, or drawn plainly.
     */
    public Bitmap create(Resources r) {
      Bitmap orig = decodeScaleDown(source, targetSize);
      Bitmap result;
      if (orig == null) {
        result = null;
      } else {
        final Rect origRect = new Rect(0, 0, orig.getWidth(), orig.getHeight());
        final Rect targetRect = scaleRect(orig.getWidth(), orig.getHeight(), targetSize, square);
        result = createBitmap(targetRect, square);
        Canvas canvas = new Canvas(result);
        if (rotateFrom != ImageOrientation.Orientation.NORMAL) {
          // Rotation is allowed only for square output. A builder with a rotation but without
          // square() throws before anything is drawn.
          if (!square) throw new IllegalStateException("Rotation is not supported for non-square images");
          // Rotate around the center of the result.
          canvas.rotate(rotateFrom.getDegrees(), result.getWidth() >> 1, result.getHeight() >> 1);
        }
        if (cornerRadius > 0) {
          Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
          canvas.drawARGB(0, 0, 0, 0);
          paint.setColor(0xFF424242);
          RectF roundRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
          float inset = borderWidth / 2;
          // The stroke is centred on the path, so insetting by half the border width keeps it
          // inside the bitmap; for example, a border width of 4 insets the rectangle by 2 on every
          // side.
          if (borderWidth > 0) roundRect.inset(inset, inset);
          canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, paint);
          // The rounded rectangle drawn above acts as a mask: SRC_IN keeps image pixels only where
          // the mask is opaque. The xfermode is cleared before the border so that the stroke
          // blends normally.
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
          canvas.drawBitmap(orig, origRect, targetRect, paint);
          if (borderWidth > 0) {
            paint.setXfermode(null);
            paint.setStrokeWidth(borderWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, paint);
          }
        } else if (frameResourceId != -1) {
          // The frame is decoded so that its longer side matches the decoded image's longer side,
          // unsquared. It is built recursively through a second Builder.
          int frameTargetSize = Math.max(orig.getWidth(), orig.getHeight());
          Bitmap frame = decode(fromResource(r, frameResourceId))
              .scale(frameTargetSize)
              .square(false)
              .create(r);
          RectF insetRect = new RectF(0, 0, frame.getWidth(), frame.getHeight());
          if (frameInset > 0) insetRect.inset(frameInset, frameInset);
          // The image is stretched into the frame's rectangle, shrunk by frameInset on each side
          // and anchored at the canvas origin. The frame itself is then centred over the canvas.
          canvas.drawBitmap(orig, origRect, insetRect, null);
          float left = (canvas.getWidth() - frame.getWidth()) / 2f;
          float top = (canvas.getHeight() - frame.getHeight()) / 2f;
          canvas.drawBitmap(frame, left, top, null);
          frame.recycle();
        } else {
          canvas.drawBitmap(orig, origRect, targetRect, null);
        }
        // Recycling waits until every draw that reads orig has finished.
        if (source.recycleOriginal()) orig.recycle();
      }
      return result;
    }
  }

  /**
   * With a limit, a first pass reads only the bounds. If the longer side already fits, the image
   * is decoded at full size. Otherwise the ratio is truncated to an int, passed through
   * Numbers.highestOneBit, and the result is used as inSampleSize; for example, 3000 against a
   * limit of 400 gives 7.5, which truncates to 7. Any remaining size difference is handled when
   * create() draws into the target rectangle.
   */
  private static Bitmap decodeScaleDown(BitmapSource src, int maxLength) {
    Bitmap bitmap;
    if (maxLength == 0) {
      bitmap = src.decode(null);
    } else {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      src.decode(opts);
      int origSize = Math.max(opts.outWidth, opts.outHeight);
      if (origSize <= maxLength) {
        bitmap = src.decode(null);
      } else {
        double exactSampleSize = (double) origSize / maxLength;
        int powerOfTwoSampleSize = Numbers.highestOneBit((int) exactSampleSize);
        BitmapFactory.Options opts1 = new BitmapFactory.Options();
        opts1.inSampleSize = powerOfTwoSampleSize;
        opts1.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = src.decode(opts1);
      }
    }
    return bitmap;
  }

  /**
   * Without square, the longer side becomes maxLength. With square, the shorter side does, and the
   * rectangle is shifted so the overflow is cropped equally from both ends. For example, 400x300
   * with maxLength 150 gives scale 0.5 and a 200x150 rectangle moved to x = -25, so a 150x150
   * bitmap keeps the middle. roundOut widens fractional edges to whole pixels.
   */
  private static Rect scaleRect(int origWidth, int origHeight, int maxLength, boolean square) {
    int minSize = Math.min(origWidth, origHeight);
    int maxSize = Math.max(origWidth, origHeight);
    if (maxLength == 0) {
      // With no target, the scale works out to 1, so the image keeps its size.
      maxLength = square ? minSize : maxSize;
    }
    float scale = square
        ? ((float) maxLength) / minSize
        : ((float) maxLength) / maxSize;
    RectF rect = new RectF(0, 0, origWidth * scale, origHeight * scale);
    if (square) {
      float xoff = (rect.width() - rect.height()) / 2;
      if (xoff >= 0) {
        rect.offsetTo(-xoff, 0);
      } else {
        rect.offsetTo(0, xoff);
      }
    }
    Rect r = new Rect();
    rect.roundOut(r);
    return r;
  }

  private static Bitmap createBitmap(Rect rect, boolean square) {
    int w = rect.width();
    int h = rect.height();
    if (square) {
      // The offset from scaleRect leaves the width and height unchanged, so the square side is the
      // shorter scaled side.
      w = h = Math.min(w, h);
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  }

  /**
   * The new dimensions are truncated; for example, 101 pixels at a scale of 0.5 gives 50. The
   * source is recycled, so callers must not use it afterwards.
   */
  public static Bitmap performSimpleScale(Bitmap source, float scale) {
    final int newWidth = (int)(source.getWidth() * scale);
    final int newHeight = (int)(source.getHeight() * scale);

    // create the new Bitmap and Canvas
    Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(resizedBitmap);

    // draw the source on the canvas, applying a scale matrix
    // synchronize to make reentrant
    canvas.scale(scale, scale);
    synchronized (RESIZE_PAINT) {
      canvas.drawBitmap(source, 0f, 0f, RESIZE_PAINT);
    }

    source.recycle();

    return resizedBitmap;
  }
}
