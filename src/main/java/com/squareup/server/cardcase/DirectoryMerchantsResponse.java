/*
 * Carries two merchant lists, mapped from the JSON keys "entities" and "curated", with the success
 * flag inherited from SimpleResponse. The constructor fixes error and message to null, so only the
 * success flag and the lists vary. The getters return the stored lists as they are, which may be
 * null.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;
import com.squareup.server.User;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/** Response listing directory merchants. */
public class DirectoryMerchantsResponse extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Full directory merchant list. */
  @SerializedName("entities") private final List<User> merchants;
  /** Curated directory merchant list. */
  @SerializedName("curated") private final List<User> curatedMerchants;

  @SuppressWarnings("UnusedDeclaration")
  private DirectoryMerchantsResponse() {
    // Starts as a successful response with both lists null until deserialization fills them.
    this(true, null, null);
  }

  public DirectoryMerchantsResponse(boolean success, List<User> merchants, List<User> curatedMerchants) {
    super(success, null, null);
    this.merchants = merchants;
    this.curatedMerchants = curatedMerchants;
  }

  public List<User> getMerchants() {
    return merchants;
  }

  public List<User> getCuratedMerchants() {
    return curatedMerchants;
  }

  @Override public String toString() {
    // Prints the curated list before the full list.
    return "DirectoryMerchantsResponse{" +
        "curatedMerchants=" + curatedMerchants +
        ", merchants=" + merchants +
        '}';
  }
}
