/*
 * Turns a file's EXIF orientation tag into one of four rotations. Any tag value other than the
 * three rotation codes maps to NORMAL.
 */
package com.squareup.common;

import android.media.ExifInterface;

import com.squareup.logging.SquareLog;

import java.io.File;
import java.io.IOException;

/**
 * Reads the EXIF orientation from a file, if present.
 */
public class ImageOrientation {
  public static enum Orientation {
    NORMAL(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270);

    private int degrees;

    private Orientation(int degrees) {
      this.degrees = degrees;
    }

    public int getDegrees() {
      return degrees;
    }
  }

  public static Orientation readOrientation(File file) {
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      // A file with no orientation tag reads as ORIENTATION_NORMAL, so it lands in the default
      // case.
      switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90: return Orientation.ROTATE_90;
        case ExifInterface.ORIENTATION_ROTATE_180: return Orientation.ROTATE_180;
        case ExifInterface.ORIENTATION_ROTATE_270: return Orientation.ROTATE_270;
        default: return Orientation.NORMAL;
      }
    } catch (IOException e) {
      // An unreadable file is logged and treated as NORMAL instead of failing the caller.
      SquareLog.error("Unable to create ExifInterface for " + file, e);
    }
    return Orientation.NORMAL;
  }
}
