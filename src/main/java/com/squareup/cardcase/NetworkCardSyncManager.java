package com.squareup.cardcase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.Authenticator;
import com.squareup.cardcase.ui.MerchantUpdateCallback;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.queue.SerializedQueue;
import com.squareup.queue.Task;
import com.squareup.server.CallbackProxy;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.MerchantCardsResponse;
import com.squareup.server.cardcase.SingleServerCard;
import com.squareup.server.cardcase.TabService;
import com.squareup.user.Queues;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.core.Callback;

/**
 * Top level facade for card sync operations.  Keeps the cards fresh via the server and merges
 * those updates with the local copies.
 */
@Singleton
public class NetworkCardSyncManager implements CardSyncManager {

  /**
   * Minimum gap between automatic server syncs; requestSync clears lastServerSync to bypass it.
   */
  private static final int MINUTES_BETWEEN_SYNC = 5;

  @Inject private Authenticator authenticator;
  @Inject private TabService tabService;

  List<Listener> listeners = new ArrayList<Listener>();
  private Date lastServerSync;
  private CardCaseMerchants merchants;

  @Override
  public void listenForCardUpdates(final Listener listener) {
    // Nothing is registered or loaded without a logged-in user, so listeners added while logged
    // out never hear anything.
    final User loggedIn = authenticator.getUser();
    if (loggedIn != null) {
      listeners.add(listener);

      // With a cached container the new listener gets it at once; the other listeners are not
      // notified again.
      if (merchants != null) {
        listener.cardsUpdated(merchants);
        kickOffServerSync(loggedIn);
      } else {
        // See if we have one on disk...
        SquareLog.debug("CSM: Merchants object not found, load from fs");
        // Both outcomes install a container and notify listeners before syncing, so the server
        // sync always finds merchants non-null.
        CardCaseMerchants.load(loggedIn, this, new AsyncCallback<CardCaseMerchants>() {
          @Override
          public void onSuccess(CardCaseMerchants result) {
            updateListeners(result);
            kickOffServerSync(loggedIn);
          }

          @Override
          public void onError(Throwable t) {
            SquareLog.error("CSM: Unable to load merchants from file system, returning empty", t);
            // A failed disk load still yields a usable empty container, so listeners are always
            // called back once.
            CardCaseMerchants empty = CardCaseMerchants.createEmptyCardCaseMerchants(loggedIn,
                NetworkCardSyncManager.this);
            updateListeners(empty);
            kickOffServerSync(loggedIn);
          }
        });
      }
    }
  }

  private void kickOffServerSync(User loggedIn) {
    // Cap syncs so we don't over do it.
    Calendar now = Calendar.getInstance();
    now.add(Calendar.MINUTE, -MINUTES_BETWEEN_SYNC);
    Date fiveMinutesAgo = now.getTime();

    // The timestamp is taken when the task is queued, not when it finishes, so a failed sync still
    // blocks another for five minutes.
    if (lastServerSync == null || lastServerSync.before(fiveMinutesAgo)) {
      lastServerSync = new Date();
      queue(loggedIn).add(new GetCardsFromServer());
    }
  }

  /**
   * @param onFinishedCallback tells the queue when we're done
   * @param remoteCards the cards provided from the server, to be merged with local copies
   */
  private void updateLocalCards(Callback<SimpleResponse> onFinishedCallback,
      List<MerchantCard> remoteCards)
  {
    try {
      // Local cards indexed by id so each remote card can pick up its already-downloaded user;
      // null entries are skipped.
      Map<String, MerchantCard> localCardMap = new HashMap<String, MerchantCard>();
      for (MerchantCard localCard : merchants.get()) {
        if (localCard != null) {
          localCardMap.put(localCard.getId(), localCard);
        }
      }

      // First, merge in any user data that's already been downloaded
      boolean foundMissing = false;
      // Stops at the first remote card with no local match, because one unknown card means all
      // users are refetched from the directory anyway.
      for (int i = 0; !foundMissing && i < remoteCards.size(); i++) {
        MerchantCard remoteCard = remoteCards.get(i);
        MerchantCard localCard = localCardMap.get(remoteCard.getId());
        if (localCard == null) {
          foundMissing = true;
        } else {
          // The remote card objects themselves are modified and become the stored list.
          remoteCard.setUser(localCard.getUser());
        }
      }

      // If all cards have been accounted for, then save out the updated cards
      if (!foundMissing) {
        // Every remote card had a local copy, so no directory call is needed.
        updateCards(remoteCards, onFinishedCallback);
      } else {
        // If there are missing cards, get the details and then merge the cards with those
        tabService.getMerchantCardUsers(new SimpleResponseProxy<DirectoryMerchantsResponse>(onFinishedCallback) {
          @Override
          public void call(DirectoryMerchantsResponse directoryResponse) {
            mergeCardsWithUsers(remoteCards, directoryResponse, onFinishedCallback);
          }
        });
      }
    } catch (Exception e) {
      // Any failure during the merge is passed to the queue so the task does not stay pending.
      onFinishedCallback.unexpectedError(e);
    }
  }


  /**
   * Merge card data received from the server with the merchant-specific information we got from
   * the directory endpoint.  This combined information (users and cards) is then saved.
   *
   * @param onFinishedCallback a callback that sends a done message to the queue
   * @param merchantCards the card list we got from "load all cards"
   * @param directoryResponse the merchant list we got from "load cards and their users"
   */
  private synchronized void mergeCardsWithUsers(List<MerchantCard> merchantCards,
                                                DirectoryMerchantsResponse directoryResponse,
                                                Callback<SimpleResponse> onFinishedCallback)
  {
    // There is a chance this callback could be invoked after the user logged out
    if (merchants != null) {
      // Store merchants in a map so we can find them by id
      Map<String, User> userMap = new HashMap<String, User>();
      for (User user : directoryResponse.getMerchants()) {
        userMap.put(user.getId(), user);
      }

      // Associate the instance user with the merchant card
      for (MerchantCard card : merchantCards) {
        // A card whose merchant is absent from the directory gets a null user.
        User user = userMap.get(card.getMerchantId());
        card.setUser(user);
      }
      // Store the results
      updateCards(merchantCards, onFinishedCallback);
    } else {
      // After clearCache the response is dropped; the queue is still told, so it moves on.
      SquareLog.warning("Null merchants container.  Ignoring getMerchantCards/cardUsers response.");
      onFinishedCallback.call(new SimpleResponse(true));
    }
  }

  /**
   * Updates the list of merchants and sends the done notification.
   */
  private void updateCards(List<MerchantCard> merchantCards, Callback<SimpleResponse> onFinish) {
    // Requires merchants to be non-null; callers check this first.
    merchants.set(merchantCards);
    updateListeners(merchants);
    onFinish.call(new SimpleResponse(true));
  }

  /**
   * Updates all listeners with the current list of merchants.
   */
  private void updateListeners(CardCaseMerchants result) {
    // Replaces the cached container before notifying, so every listener sees the same object.
    merchants = result;
    for (Listener listener : listeners) {
      listener.cardsUpdated(merchants);
    }
  }

  @Override
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void removeCard(MerchantCard card, List<MerchantCard> newOrder) {
    User loggedIn = authenticator.getUser();
    if (loggedIn != null) {
      // newOrder is not used; only the delete request is queued.
      queue(loggedIn).add(new DeleteCard(card.getId()));
    }
  }

  private static SerializedQueue<Task> queue(User loggedIn) {
    return Queues.forUser(loggedIn).getTransientTasks();
  }

  @Override
  public void addCard(MerchantCard card, List<MerchantCard> newOrder) {
    User loggedIn = authenticator.getUser();
    if (loggedIn != null && card != null) {
      // A null card is ignored.
      queue(loggedIn).add(new PutCard(card));
    }
  }

  @Override
  public void clearCache() {
    // Cleared together so the next listener reloads from disk and syncs right away.
    merchants = null;
    lastServerSync = null;
  }

  @Override public void updateCard(final MerchantCard merchant) {
    final UpdateCardDetails updateCardDetails =
        new UpdateCardDetails(merchant.getMerchantId(), merchants, tabService) {
          @Override protected void onCardDetailResponse(User updated) {
            // Merchants may have been cleared while the request was in flight.
            if (updated != null && NetworkCardSyncManager.this.merchants != null) {
              // Notify listeners for each card that belongs to the updated merchant
              for (MerchantCard merchantCard : NetworkCardSyncManager.this.merchants.get()) {
                // Listeners are notified once per matching card, so a merchant with several cards
                // notifies each listener several times.
                if (merchantCard.getUser() != null
                    && merchantCard.getUser().getId().equals(updated.getId())) {
                  for (Listener listener : listeners) {
                    listener.updateCard(updated);
                  }
                }
              }
            }
          }
    };
    // Unlike the overload below, this does not check for a logged-in user first.
    queue(authenticator.getUser()).add(updateCardDetails);
  }

  @Override public void updateCard(UpdateCardDetails call) {
    if (authenticator.isLoggedIn()) {
      queue(authenticator.getUser()).add(call);
    }
  }

  private class DeleteCard implements Task {
    private static final long serialVersionUID = 1L;
    private String cardId;

    public DeleteCard(String cardId) {
      this.cardId = cardId;
    }

    @Override public void execute(Callback<SimpleResponse> callback) {
      tabService.deleteMerchantCard(cardId,
          new CardSyncCallback<SingleServerCard>("rm", callback));
    }
  }

  private class PutCard implements Task {
    private static final long serialVersionUID = 1L;
    private MerchantCard card;

    public PutCard(MerchantCard card) {
      this.card = card;
    }

    @Override public void execute(Callback<SimpleResponse> callback) {
      SingleServerCard cardWrapper = new SingleServerCard(card);
      tabService.putMerchantCard(cardWrapper, card.getId(),
          new CardSyncCallback<SingleServerCard>("putCard", callback));
    }
  }

  /**
   * Ties each server reply to the session that made the request so replies from an older login are
   * dropped.
   */
  private class CardSyncCallback<T extends SimpleResponse>  extends SimpleResponseProxy<T> {
    private final String sessionId;
    private String tag;

    public CardSyncCallback(String tag, Callback<SimpleResponse> delegate) {
      super(delegate);
      // Captured at construction, so the comparison uses the session at the time the task ran.
      this.sessionId = authenticator.getSessionId();
      this.tag = tag;
    }

    @Override public void call(T t) {
      // A success for a stale session never reaches the delegate, so the queue is not told the
      // task finished.
      if (sessionIdMatches()) {
        delegate().call(t);
      }
    }

    // Callbacks are ignored once the session has changed since this call was created
    boolean sessionIdMatches() {
      String currentSessionId = authenticator.getSessionId();
      // A null current session, such as after logout, never matches.
      return currentSessionId != null && currentSessionId.equals(sessionId);
    }

    @Override public void sessionExpired() {
      SquareLog.warning("CSM: " + tag + " session expired. Let this call die.");
      super.sessionExpired();
    }

    @Override public void networkError() {
      // Currently we let the network error retry pass through.
      SquareLog.warning("CSM: " + tag + " network error. Retry.");
      super.networkError();
    }

    @Override public void clientError(T response, int statusCode) {
      // We need to make sure the app's status was not changed while this call was in flight.
      // If so then we should ignore the callback.
      if (sessionIdMatches()) {
        SquareLog.warning("CSM: " + tag + " client error. Let this call die. Response: " + response);
        super.clientError(response, statusCode);
      } else {
        SquareLog.warning("CSM: " + tag + " client error with non-matching sessionId. Ignore.");
      }
    }

    @Override public void serverError(String message, int statusCode) {
      // Server errors are left to the default handling.
      SquareLog.warning("CSM: " + tag + " server error. Retry.");
      super.serverError(message, statusCode);
    }

    @Override public void unexpectedError(Throwable t) {
      // We need to make sure the app's status was not changed while this call was in flight.
      // If so then we should ignore the callback.
      if (sessionIdMatches()) {
        SquareLog.warning("CSM: " + tag + " unexpected error. Let this call die.", t);
        super.unexpectedError(t);
      } else {
        SquareLog.warning("CSM: " + tag + " unexpected error with non-matching sessionId. Ignore.");
      }
    }
  }

  private class GetCardsFromServer implements Task {
    @Override public void execute(final Callback<SimpleResponse> callback) {
      tabService.getMerchantCards(new CallbackProxy<SimpleResponse, MerchantCardsResponse>(callback) {
        @Override public void call(MerchantCardsResponse response) {
          // The queue is still told it succeeded, so it moves on.
          if (merchants == null) {
            // The cache was cleared while this call was in flight; report success and drop
            // the response.
            callback.call(new SimpleResponse(true));
          } else {
            updateLocalCards(callback, response.getMerchants());
          }
        }

        @Override public void clientError(MerchantCardsResponse response, int statusCode) {
          callback.clientError(null, statusCode);
        }
      });
    }
  }

  /**
   * Static, so it holds only the fields given to it and no reference to the manager.
   */
  public abstract static class UpdateCardDetails implements Task {
    private static final long serialVersionUID = 1L;

    private String merchantId;
    private CardCaseMerchants merchants;
    private final TabService tabService;

    public UpdateCardDetails(String merchantId, CardCaseMerchants merchants,
        TabService tabService) {
      this.merchantId = merchantId;
      this.merchants = merchants;
      this.tabService = tabService;
    }

    @Override public void execute(final Callback<SimpleResponse> callback) {
      tabService.merchantStatus(merchantId, new MerchantUpdateCallback(merchants,
          null, null) {
        @Override protected void afterUpdate(User updated) {
          onCardDetailResponse(updated);
          // Completion is reported only after the subclass hook has run.
          callback.call(new SimpleResponse(true));
        }
      });
    }

    protected abstract void onCardDetailResponse(User merchant);
  }

  @Override
  public void requestSync() {
    User user = authenticator.getUser();
    // Syncs on demand only after the cache has been populated.
    if (user != null && merchants != null) {
      lastServerSync = null;
      kickOffServerSync(user);
    }
  }

  @Override
  public void updateListeners() {
    // Notifies only when there is a cached container.
    if (merchants != null) {
      updateListeners(merchants);
    }
  }
}
