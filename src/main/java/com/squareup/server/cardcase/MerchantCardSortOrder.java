/*
 * Turns an ordered list of cards into the list of their ids, sent under the JSON key "entities"
 * together with a success flag. The constructor does the conversion once. getMerchantIds returns
 * the resulting list, which holds the value of each card's getId.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/** Card sort order, held as the list of card ids. */
public class MerchantCardSortOrder extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 1981L;

  // Simple JSON <=> Model wrapper
  @SerializedName("entities") private final List<String> merchantIds;

  // Simple JSON <=> Model wrappers
  @SuppressWarnings("UnusedDeclaration")
  private MerchantCardSortOrder() {
    // A null card list becomes an empty id list rather than null.
    this(null);
  }

  public MerchantCardSortOrder(List<MerchantCard> cards) {
    super(true);
    merchantIds = getCardIdsFromMerchants(cards);
  }

  /**
   * Keeps positions, so a null card becomes a null entry. For cards [A, null, B] with ids "a1" and
   * "b2" the result is ["a1", null, "b2"]. A null input list gives [].
   */
  private static List<String> getCardIdsFromMerchants(List<MerchantCard> cards) {
    List<String> cardIds = new ArrayList<String>();
    if (cards != null) {
      for (MerchantCard card : cards) {
        if (card != null) {
          cardIds.add(card.getId());
        } else {
          cardIds.add(null);
        }
      }
    }
    return cardIds;
  }

  public List<String> getMerchantIds() {
    return merchantIds;
  }

  @Override public String toString() {
    return "MerchantCardSortOrder{" +
        "merchantIds=" + merchantIds +
        '}';
  }
}
