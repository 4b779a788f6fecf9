/*
 * Gives one fixed path for camera captures, taking the external cache directory and falling back
 * to the internal one. newUri goes through getPhoto, so the Uri handed to the camera and the file
 * read afterwards always resolve the same way; it also creates the directory and removes the old
 * photo before handing out the Uri.
 */
package com.squareup;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Owns the single file that the camera writes a captured photo to. Not final: the app package
 * extends it to make it available there.
 */
public class SquarePhotoStore {
  private static final String CAMERA_PHOTO = "camera-photo.jpg";

  protected SquarePhotoStore() {
  }

  /**
   * Returns the camera capture file. It lives in the external cache directory, where the camera
   * app can write it; without external storage it falls back to the internal cache directory.
   */
  public static File getPhoto(Context context) {
    File directory = context.getExternalCacheDir();
    // getExternalCacheDir returns null when external storage is not available.
    if (directory == null) directory = context.getCacheDir();
    return new File(directory, CAMERA_PHOTO);
  }

  /**
   * Returns the Uri of the capture file for {@link android.provider.MediaStore#EXTRA_OUTPUT}. The
   * directory is created and a photo left from an earlier capture is deleted, so an empty or
   * absent file afterwards means nothing was captured.
   */
  public static Uri newUri(Context context) {
    File photo = getPhoto(context);
    File directory = photo.getParentFile();
    if (directory != null && !directory.exists()) directory.mkdirs();
    if (photo.exists()) photo.delete();
    // Uri.fromFile gives a file-scheme Uri for the path.
    return Uri.fromFile(photo);
  }
}
