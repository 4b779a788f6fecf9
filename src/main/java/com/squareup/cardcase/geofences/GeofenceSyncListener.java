package com.squareup.cardcase.geofences;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.CardSyncManager;
import com.squareup.core.location.alarm.GeofenceAlarm;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.Tab;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Responsible for adapting {@link com.squareup.cardcase.CardSyncManager.Listener} events
 * into {@link CardsGeofences} events. {@link #start()} registers it for login state changes.
 */
public class GeofenceSyncListener implements CardSyncManager.Listener, Authenticator.Listener {
  /**
   * Fields are set only in the constructor; merchants and openTabs stay null until the first
   * callback.
   */
  private CardSyncManager cardSyncManager;
  private Authenticator authenticator;
  private CardsGeofences cardsGeofences;
  private GeofenceAlarm geofenceAlarm;

  private CardCaseMerchants merchants;
  private List<Tab> openTabs;

  @Inject public GeofenceSyncListener(CardSyncManager cardSyncManager, Authenticator authenticator,
      CardsGeofences cardsGeofences, GeofenceAlarm geofenceAlarm) {
    this.cardSyncManager = cardSyncManager;
    this.authenticator = authenticator;
    this.cardsGeofences = cardsGeofences;
    this.geofenceAlarm = geofenceAlarm;
  }

  /**
   * Card updates are subscribed only after login, in afterLogin, so nothing is fenced before a
   * user exists.
   */
  public void start() {
    authenticator.addListener(this);
  }

  @Override public void cardsUpdated(CardCaseMerchants merchants) {
    this.merchants = merchants;
    updateFences();
  }

  /** Open tabs that are not already fenced as cards get temporary fences. */
  public void openTabsChanged(List<Tab> openTabs) {
    this.openTabs = openTabs;
    updateFences();
  }

  /** Make sure that our list of geofences up to date with server info. */
  public void updateFences() {
    // Wait for a user and for the card cases to be loaded from server.
    if (merchants == null) return;
    User user = authenticator.getUser();
    if (user == null) return;

    Map<String, GeofenceItem> assembler = new HashMap<String, GeofenceItem>();
    List<GeofenceItem> fences = new LinkedList<GeofenceItem>();

    // Cards GeofenceItems
    for (MerchantCard card : merchants.get()) {
      // Skips the user's own merchant card and cards with no merchant or location, because
      // CardsGeofences.create would fail on a null location.
      if (card.isGeofence() && !user.getId().equals(card.getMerchantId())
          && card.getUser() != null && card.getUser().getLocation() != null) {
        GeofenceItem fence = CardsGeofences.create(card);
        fences.add(fence);
        // Keyed by merchant id so that a tab at a merchant who already has a card fence gets no
        // second, temporary fence.
        assembler.put(card.getMerchantId(), fence);
      }
    }

    // Tab GeofenceItems that are not also favorites.
    if (openTabs != null) {
      for (Tab tab : openTabs) {
        if (!assembler.containsKey(tab.getMerchant().getId())) {
          fences.add(CardsGeofences.createTemporaryFence(tab.getMerchant()));
        }
      }
    }

    // The whole list is replaced on each call, so cards or tabs that have gone lose their fences.
    cardsGeofences.geofencesChanged(fences);

    // Always make sure that the right work is being done for the current state.
    geofenceAlarm.forceStart(0);
  }

  /**
   * Don't really need details on the merchant as far as geofences changing.
   */
  @Override public void updateCard(User user) {
  }

  @Override public void afterLogin(User user) {
    cardSyncManager.listenForCardUpdates(this);
  }

  @Override public void afterLogout() {
    // Stop listening before clearing, so that a late card update cannot add fences back for the
    // logged-out user.
    cardSyncManager.removeListener(this);
    cardsGeofences.clearGeofences();
    geofenceAlarm.stopAlarm();
  }

  @Override public void afterRefresh(User user) {
  }
}
