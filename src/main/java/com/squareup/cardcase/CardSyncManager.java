/*
 * Contract between the merchant card list and card syncing. CardCaseMerchants calls addCard and
 * removeCard with the list's new order after each change, and updateListeners after every save.
 * Listeners learn of whole-list changes and of single-user updates.
 */
package com.squareup.cardcase;

import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;

import java.util.List;

/**
 * Interface used to convert merchant cards into async requests.
 */
public interface CardSyncManager {

  /** Clear user-specific memory caches. */
  void clearCache();

  void requestSync();

  void updateCard(NetworkCardSyncManager.UpdateCardDetails updateCardDetails);

  void updateCard(MerchantCard updatedCard);

  void listenForCardUpdates(Listener listener);

  void removeListener(Listener listener);

  void updateListeners();

  void addCard(MerchantCard merchantCard, List<MerchantCard> newOrder);

  void removeCard(MerchantCard merchantCard, List<MerchantCard> newOrder);

  static public interface Listener {

    void cardsUpdated(CardCaseMerchants cardMerchants);

    void updateCard(User user);
  }
}
