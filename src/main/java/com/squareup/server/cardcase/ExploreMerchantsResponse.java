/*
 * Carries a merchant list and a list of suggested merchants, read from the JSON keys "entities"
 * and "suggestions". It also has the success flag and message inherited from SimpleResponse. The
 * error is null whenever the object is built through the constructor, and the getters hand back
 * the lists unchanged.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;
import com.squareup.server.User;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ExploreMerchantsResponse extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  // Simple JSON <=> Model wrappers
  @SerializedName("entities") private final List<User> merchants;
  @SerializedName("suggestions") private final List<User> suggestedMerchants;

  // Simple JSON <=> Model wrapper
  @SuppressWarnings("UnusedDeclaration")
  private ExploreMerchantsResponse() {
    // Defaults to success with no message and null lists.
    this(true, null, null, null);
  }

  public ExploreMerchantsResponse(boolean success, String message, List<User> merchants,
      List<User> suggestedMerchants) {
    super(success, null, message);
    this.merchants = merchants;
    this.suggestedMerchants = suggestedMerchants;
  }

  public List<User> getMerchants() {
    return merchants;
  }

  public List<User> getSuggestedMerchants() {
    return suggestedMerchants;
  }

  @Override public String toString() {
    // Only the full merchant list is printed; the suggestions do not appear in this string.
    return "ExploreMerchantsResponse{" +
        "merchants=" + merchants +
        '}';
  }
}
