package com.squareup.common;

/**
 * Returns fallback values for boxed values that may be null.
 */
public final class Defaults {

  private Defaults() {
  }

  public static int intOrDefault(Integer preference, int defaultValue) {
    // Auto-unboxing is only reached when preference is non-null, so a null never throws here.
    return preference == null ? defaultValue : preference;
  }

  public static boolean booleanOrDefault(Boolean preference, boolean defaultValue) {
    return preference == null ? defaultValue : preference;
  }
}
