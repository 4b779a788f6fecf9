/*
 * Declares the step AsyncTransformingFetcher runs on each fetched bitmap.
 */
package com.squareup.image;

import android.graphics.Bitmap;

/**
 * Turns one bitmap into another, off the main thread. An implementation may recycle the source.
 */
public interface Transformation2 {
  Bitmap transform(Bitmap source);
}
