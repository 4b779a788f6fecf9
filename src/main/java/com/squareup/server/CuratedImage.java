/*
 * Holds two optional image URLs that Gson fills from the JSON keys named in @SerializedName.
 * getImageUri prefers the large URL and falls back to the small one.
 */
package com.squareup.server;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class CuratedImage implements Serializable {
  private static final long serialVersionUID = 1l;

  // These URIs can be null.
  private @SerializedName("image_576x320_url") String largeImageUri;
  private @SerializedName("image_286x160_url") String smallImageUri;

  public CuratedImage() {
    this(null, null);
  }

  public CuratedImage(String largeImageUri, String smallImageUri) {
    this.largeImageUri = largeImageUri;
    this.smallImageUri = smallImageUri;
  }

  /**
   * If both URLs are null the result is null, so callers must handle a missing image.
   */
  public String getImageUri() {
    return largeImageUri != null ? largeImageUri : smallImageUri;
  }

  @Override public String toString() {
    return "CuratedImage{" +
        "largeImageUri='" + largeImageUri + '\'' +
        ", smallImageUri='" + smallImageUri + '\'' +
        '}';
  }
}
