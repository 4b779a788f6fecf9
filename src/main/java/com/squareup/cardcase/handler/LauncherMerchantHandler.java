/*
 * Turns an intent carrying a "merchant_id" string extra into an intent for the merchant detail
 * screen, and builds shortcut intents that carry that extra. The constructor registers with
 * CardSyncManager, so cardsUpdated keeps the latest favorites list. Until the first update,
 * favorites is null and every merchant is loaded by id. For a merchant found in the favorites, the
 * show style depends on whether a tab can be opened there and how far the last known location is.
 * clearIntent removes the extra, so canHandleIntent returns false for that intent afterward.
 */
package com.squareup.cardcase.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.Authenticator;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.CardSyncManager;
import com.squareup.cardcase.location.PayLocations;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.cardcase.ui.RootActivity;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;
import com.squareup.server.cardcase.TabService;
import com.squareup.tab.TabUtil;
import com.squareup.util.Strings;

/**
 * Handles intents that carry a merchant id extra, such as launcher shortcuts.
 */
public class LauncherMerchantHandler implements IntentInterceptor, CardSyncManager.Listener {
  public static final String MERCHANT_ID_EXTRA = "merchant_id";

  private final Authenticator authenticator;
  private final AnalyticsService analytics;
  private final TabUtil tabUtil;
  private final ContinuousLocationMonitor locationMonitor;
  CardCaseMerchants favorites;

  @Inject public LauncherMerchantHandler(Authenticator authenticator,
      TabService tabService, CardSyncManager cardSyncManager,
      AnalyticsService analytics, TabUtil tabUtil, ContinuousLocationMonitor locationMonitor) {
    this.authenticator = authenticator;
    this.analytics = analytics;
    this.tabUtil = tabUtil;
    this.locationMonitor = locationMonitor;

    // Registering here means favorites can be filled before the first intent arrives.
    cardSyncManager.listenForCardUpdates(this);
  }

  @Override public boolean canHandleIntent(Context context, Intent intent) {
    String merchantId = getMerchantId(intent);
    // Both a logged-in user and a non-empty merchant id are required.
    return authenticator.isLoggedIn() && !Strings.isEmpty(merchantId);
  }

  @Override public Intent generateIntent(Activity launcher, Intent intent) {
    String merchantId = getMerchantId(intent);
    analytics.log("evt_launcher-shortcut", "merchantId", merchantId);

    // The index is -1 when favorites have not arrived yet or the id is not among them. In both
    // cases the merchant is loaded from its id alone.
    int favoritesIndex = favorites == null ? -1 : CardCaseMerchants.indexOf(merchantId, favorites.get());
    if (favoritesIndex == -1) {
      return MerchantDetailActivity.buildLoadAndShowByIdIntent(launcher, merchantId);
    } else {
      User user = favorites.get().get(favoritesIndex).getUser();
      // Traced cases: if no tab can be opened, the result is OPEN_TAB_MODE. If a tab can be opened
      // and the merchant is within range, the result is ANIMATE_TO_CANCEL_MODE. If a tab can be
      // opened but the merchant is out of range, the result is again OPEN_TAB_MODE.
      if (!tabUtil.canUserOpenTabAtMerchant(user)) {
        return MerchantDetailActivity
            .getShowMerchantIntent(launcher, user, MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE);
      } else {
        if (PayLocations.tabDistance(locationMonitor.getBestLastKnownLocation(), user).isWithinRange()) {
          return MerchantDetailActivity
              .getShowMerchantIntent(launcher, user, MerchantDetailActivity.ShowStyle.ANIMATE_TO_CANCEL_MODE);
        } else {
          return MerchantDetailActivity
              .getShowMerchantIntent(launcher, user, MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE);
        }
      }
    }
  }

  @Override public void clearIntent(Intent intent) {
    intent.removeExtra(MERCHANT_ID_EXTRA);
  }

  private String getMerchantId(Intent intent) {
    return intent.getStringExtra(MERCHANT_ID_EXTRA);
  }

  /**
   * Replaces the stored list on every update. No copy is made.
   */
  @Override public void cardsUpdated(CardCaseMerchants cardCaseFavorites) {
    this.favorites = cardCaseFavorites;
  }

  @Override public void updateCard(User user) {
  }

  /**
   * Intent to store in a shortcut for quickly taking the user into a tab.
   *
   * @param context context for wrapping the intent.
   * @param merchant merchant {@link com.squareup.server.User} to show when launched.
   */
  public static Intent getStartTabShortcutIntent(Context context, User merchant) {
    // Outer {@link Intent} will start the RootActivity.
    Intent intent = new Intent(context, RootActivity.class);
    // The merchant id stored below under MERCHANT_ID_EXTRA is the extra that canHandleIntent and
    // generateIntent read on launch.
    intent.setAction(Intent.ACTION_MAIN);
    // Store the merchant id so we know which merchant to show on launch.
    intent.putExtra(MERCHANT_ID_EXTRA, merchant.getId());
    // Specify that RootActivity's next intent should be the MerchantDetailActivity.
    intent.putExtra("next_intent", MerchantDetailActivity.class.getName());
    return intent;
  }
}
