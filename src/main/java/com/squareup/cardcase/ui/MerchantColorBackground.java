/*
 * Top-to-bottom gradient built from a merchant's card colour: that colour blended by
 * Colors.fadeColor with white at the top, the colour itself in the middle, and a blend with black
 * at the bottom.
 */
package com.squareup.cardcase.ui;

import android.graphics.drawable.GradientDrawable;

import com.squareup.server.User;
import com.squareup.util.Colors;

public class MerchantColorBackground extends GradientDrawable {
  private static final float VARIANCE_PERCENTAGE = 0.10f;

  public MerchantColorBackground(User merchant) {
    // The colours come from a static helper because the superclass constructor must run before any
    // instance code.
    super(Orientation.TOP_BOTTOM, createColorGradient(merchant));
  }

  private static int[] createColorGradient(User merchant) {
    // A null merchant throws a NullPointerException here.
    final int merchantColor = merchant.getCardColor();
    int lightColor = Colors.fadeColor(merchantColor, 0xFFFFFFFF, VARIANCE_PERCENTAGE);
    int darkColor = Colors.fadeColor(merchantColor, 0xFF000000, VARIANCE_PERCENTAGE);
    return new int[] { lightColor, merchantColor, darkColor };
  }
}
