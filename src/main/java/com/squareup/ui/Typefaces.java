/*
 * Loads the MICR typeface from the app's assets on first request and keeps it in a static field,
 * so later callers reuse one instance.
 */
package com.squareup.ui;

import android.content.Context;
import android.graphics.Typeface;

/** Typeface utilities. */
public class Typefaces {

  private static final String SQUARE_MICR_FONT = "fonts/squaremicr-normal.ttf";

  private static Typeface squareMicr = null;

  public static Typeface getSquareMicr(Context context) {
    if (squareMicr == null) {
      squareMicr = Typeface.createFromAsset(context.getAssets(), SQUARE_MICR_FONT);
    }
    return squareMicr;
  }

}
