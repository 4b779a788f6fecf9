package com.squareup.cardcase;

import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.JsonFile;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.user.Users;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Per-user list of merchant cards, kept in memory and mirrored to a JSON file in the user's
 * directory.
 */
public class CardCaseMerchants {

  private static final String OLD_FILENAME = "cardcase-cards.json";
  private static final String NEW_FILENAME = "cardcase-merchant-cards.json";

  private JsonFile<MerchantCardList> persistentFile;
  private CardSyncManager cardSyncManager;
  private List<MerchantCard> merchants;
  File oldFile;
  File newFile;

  /**
   * Private; instances come from forUser so each User has at most one, held as a user extension.
   */
  private CardCaseMerchants(User user) {
    oldFile = getPersistentFile(user, OLD_FILENAME);
    newFile = getPersistentFile(user, NEW_FILENAME);
    persistentFile = PersistentFileFactory.getJsonFile(newFile, MerchantCardList.class);
    merchants = new ArrayList<MerchantCard>();
  }

  private static File getPersistentFile(User user, String file) {
    return new File(Users.getUserDirectory(user.getId()), file);
  }

   /**
    * Always finishes by reading the new file asynchronously; the callback gets the instance filled
    * with the loaded list.
    */
   static void load(User user, CardSyncManager cardSyncManager,
                                      final AsyncCallback<CardCaseMerchants> callback) {
     final CardCaseMerchants newInstance = createEmptyCardCaseMerchants(user, cardSyncManager);

     AsyncCallback<MerchantCardList> doneLoading = new AsyncCallback<MerchantCardList>() {

      @Override public void onSuccess(MerchantCardList result) {
        // A missing or empty file yields an empty list, so callers never receive a null list.
        if (result == null || result.list == null) {
          // if the file didn't exist, or was empty, default to an empty list
          result = new MerchantCardList(new ArrayList<MerchantCard>());
        }

        // Null entries are dropped so later code can call methods on every card.
        removeNullCards(result.list);
        SquareLog.debug("CCM: loaded cards " + result);
        newInstance.set(result.list);
        callback.onSuccess(newInstance);
      }

      @Override public void onError(Throwable t) {
        callback.onError(t);
      }
    };

    // Our old file still exists. Delete it, then read the new file.
    if (newInstance.oldFile.exists()) {
      // A failed delete is only logged; loading still proceeds.
      boolean deleted = newInstance.oldFile.delete();
      if (!deleted) {
        SquareLog.error("Unable to delete oldFile " + newInstance.oldFile);
      }
      if (newInstance.newFile.exists()) {
        // proceed as normal
        newInstance.persistentFile.get(doneLoading);
      } else {
        // start from an empty list, then read the persisted file.
        newInstance.set(new ArrayList<MerchantCard>());
        // The empty list is written first, so the read that follows yields no cards.
        newInstance.persistentFile.get(doneLoading);
      }
    // Our old file doesn't exist. If the new file doesn't exist either, start from an empty list.
    // Read the file as normal.
    } else {
      if (!newInstance.newFile.exists()) {
        // Writing an empty list here creates the file before it is read.
        newInstance.set(new ArrayList<MerchantCard>());
      }
      newInstance.persistentFile.get(doneLoading);
    }
  }

  private static void removeNullCards(List<MerchantCard> result) {
    Iterator<MerchantCard> iterator = result.iterator();
    while (iterator.hasNext()) {
      MerchantCard card = iterator.next();
      if (card == null) {
        iterator.remove();
      }
    }
  }

  /** Packages a list of cards so that it can be serialized as JSON. */
  public static final class MerchantCardList {
    final List<MerchantCard> list;

    public MerchantCardList() { this(null); }
    public MerchantCardList(List<MerchantCard> merchants) { this.list = merchants; }
  }

  /** Packages a list of merchants so that it can be serialized as JSON. */
  public static final class MerchantsList {
    final List<User> list;

    public MerchantsList() { this(null); }
    public MerchantsList(List<User> merchants) { this.list = merchants; }

    public List<User> getList() { return list; }
  }

  public static CardCaseMerchants createEmptyCardCaseMerchants(User user, CardSyncManager cardSyncManager) {
    final CardCaseMerchants newInstance = forUser(user);
    newInstance.setCardSyncManager(cardSyncManager);
    return newInstance;
  }

  /**
   * Returns the live list, not a copy; callers mutate it and then pass it back to set().
   */
  public List<MerchantCard> get() {
    return merchants;
  }

  public void sync() {
    set(get());
  }

  /**
   * The file receives a copy so later edits to the live list do not change the pending write.
   * Listeners are notified on every call, so cardSyncManager must already be set.
   */
  public List<MerchantCard> set(List<MerchantCard> merchants) {
    this.merchants = merchants;
    List<MerchantCard> listCopy = new ArrayList<MerchantCard>(merchants);
    persistentFile.set(new MerchantCardList(listCopy), null);
    cardSyncManager.updateListeners();
    return merchants;
  }

  public void keepCard(User merchant, boolean hasGeofence) {
    List<MerchantCard> merchants = get();
    // Duplicates by merchant id are ignored, so keeping the same merchant twice adds one card.
    if (indexOf(merchant, merchants) <= -1) {
      MerchantCard newCard = new MerchantCard(merchant);
      newCard.setGeofence(hasGeofence);
      addMerchant(merchants, newCard);
      set(merchants);
      // get() returns the list just set, with the new card at index 0.
      List<MerchantCard> newOrder = get();
      cardSyncManager.addCard(newCard, newOrder);
    }
  }

  public void remove(User merchant) {
    List<MerchantCard> merchants = get();

    int idx = indexOf(merchant, merchants);
    // Nothing happens for a merchant with no card.
    if (idx != -1) {
      MerchantCard card = merchants.get(idx);
      remove(card);
    }
  }

  public void remove(MerchantCard card) {
    List<MerchantCard> merchants = get();
    merchants.remove(card);
    List<MerchantCard> newOrder = set(merchants);
    cardSyncManager.removeCard(card, newOrder);
  }

  /** Replaces the user of the matching card with an updated user profile. */
  public void update(User updatedUser) {
    List<MerchantCard> merchants = get();
    boolean merchantUpdated = false;

    for (int i = 0; i < merchants.size(); i++) {
      MerchantCard card = merchants.get(i);
      String userId = card.getUser() == null ? null : card.getUser().getId();
      // Only the first card with a matching id is updated; the file is rewritten only if one
      // matched.
      if (userId != null && userId.equals(updatedUser.getId())) {
        card.setUser(updatedUser);
        merchants.set(i, card);
        merchantUpdated = true;
        break;
      }
    }
    if (merchantUpdated) {
      set(merchants);
    }
  }

  private static void addMerchant(List<MerchantCard> merchants, MerchantCard newMerchant) {
    // Cards with a null id are logged and dropped, never stored.
    if (newMerchant.getId() == null) {
      SquareLog.error("Merchant will not be added to card case: null ID.");
    } else {
      if (indexOf(newMerchant, merchants) == -1) {
        // Add new cards to the front of the list.
        merchants.add(0, newMerchant);
      }
    }
  }

  public MerchantCard getMerchantCard(User merchant) {
    return getMerchantCard(merchant.getId());
  }

  public MerchantCard getMerchantCard(String merchantId) {
    List<MerchantCard> merchants = get();
    int idx = indexOf(merchantId, merchants);
    return (idx == -1) ? null : merchants.get(idx);
  }

  public boolean contains(MerchantCard card) {
    return indexOf(card, get()) != -1;
  }

  public boolean contains(User merchant) {
    return indexOf(merchant.getId(), get()) != -1;
  }

  // Returns the index of the card for the given merchant, or -1 if there is none.
  public static int indexOf(User target, List<MerchantCard> merchants) {
    return indexOf(target.getId(), merchants);
  }

  // Returns the index of the card whose user has the given id, or -1 if there is none.
  public static int indexOf(String targetId, List<MerchantCard> merchants) {
    // targetId must be non-null, since equals is called on it; null cards and cards with null
    // users are skipped.
    for (int i = 0; i < merchants.size(); ++i) {
      MerchantCard temp = merchants.get(i);

      if ((temp != null) && (temp.getUser() != null) && targetId.equals(temp.getUser().getId())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Matches by card id rather than by object identity; null-id cards are logged and skipped.
   */
  private static int indexOf(MerchantCard target, List<MerchantCard> merchants) {
    if (target == null) {
      throw new IllegalArgumentException("target can not be null");
    }
    for (int i = 0; i < merchants.size(); ++i) {
      MerchantCard temp = merchants.get(i);
      if (temp != null) {
        String targetId = temp.getId();
        if (targetId == null) {
          SquareLog.error("Encountered merchant with null id.");
        } else if (targetId.equals(target.getId())) {
          return i;
        }
      }
    }
    return -1;
  }

  public List<User> getUsers() {
    List<User> users = new ArrayList<User>();
    // Unlike indexOf, this does not skip null cards and would throw on one. A card whose merchant
    // has left the directory has no user and is left out.
    for (MerchantCard card : merchants) {
      if (card.getUser() != null) users.add(card.getUser());
    }
    return users;
  }

  public void setCardSyncManager(CardSyncManager cardSyncManager) {
    this.cardSyncManager = cardSyncManager;
  }

  static CardCaseMerchants forUser(User user) {
    return user.getExtension(new User.Extender<CardCaseMerchants>() {
      @Override public Class<CardCaseMerchants> extensionType() {
        return CardCaseMerchants.class;
      }

      @Override public CardCaseMerchants createFor(User user) {
        return new CardCaseMerchants(user);
      }
    });
  }

  @Override public String toString() {
    return "CardCaseMerchants{merchants=" + merchants + ", oldFile=" + oldFile + ", newFile=" + newFile + '}';
  }
}
