/*
 * Holds the list of merchant cards received under the JSON key "entities". It does not extend
 * SimpleResponse, so it carries no success flag. Equality and the hash depend only on the list,
 * which compares its cards with MerchantCard.equals and so ignores their users.
 */
package com.squareup.server.cardcase;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class MerchantCardsResponse implements Serializable {
  private static final long serialVersionUID = 1981L;

  // Simple JSON <=> Model wrappers
  @SerializedName("entities") private final List<MerchantCard> merchants;

  // No-arg constructor for deserialization
  @SuppressWarnings("UnusedDeclaration")
  private MerchantCardsResponse() {
    // Starts with a null list for deserialization to fill.
    this(null);
  }

  public MerchantCardsResponse(List<MerchantCard> merchants) {
    this.merchants = merchants;
  }

  public List<MerchantCard> getMerchants() {
    return merchants;
  }

  @Override public String toString() {
    return "MerchantCardsResponse{" +
        "merchants=" + merchants +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MerchantCardsResponse that = (MerchantCardsResponse) o;

    // Two responses with null lists are equal, but a null list and an empty list are not.
    if (merchants != null ? !merchants.equals(that.merchants) : that.merchants != null) return false;

    return true;
  }

  @Override public int hashCode() {
    // A null list hashes to 0, which matches the null case in equals.
    return merchants != null ? merchants.hashCode() : 0;
  }
}
