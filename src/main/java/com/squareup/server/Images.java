/*
 * Holds four optional image URLs and picks the biggest one present, falling back from original
 * through large and medium to small.
 */
package com.squareup.server;

import java.io.Serializable;

/**
 * The URLs of one image of a user or merchant at several sizes, smallest first. Any of them may
 * be null.
 */
public class Images implements Serializable {
  private static final long serialVersionUID = 0L;

  private final String small_url;
  private final String medium_url;
  private final String large_url;
  private final String original_url;

  /**
   * Builds an instance with every URL null, for construction by reflection.
   */
  @SuppressWarnings("UnusedDeclaration")
  private Images() {
    this(null, null, null, null);
  }

  public Images(String smallUrl, String mediumUrl, String largeUrl, String originalUrl) {
    this.small_url = smallUrl;
    this.medium_url = mediumUrl;
    this.large_url = largeUrl;
    this.original_url = originalUrl;
  }

  public String getSmallImageUrl() {
    return small_url;
  }

  /** Returns the largest URL that is set, or null when none is. */
  public String largestAvailable() {
    // Example: with original null and large set, this returns large even when medium and small are
    // also set.
    if (original_url != null) return original_url;
    if (large_url != null) return large_url;
    if (medium_url != null) return medium_url;
    return small_url;
  }
}
