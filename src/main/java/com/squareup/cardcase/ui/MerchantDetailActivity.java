/*
 * Screen for one merchant, reached by intents that carry either a merchant object or only an id or
 * token, plus a ShowStyle extra. When the inherited merchant is null, it shows a loading sheet and
 * fetches the merchant, by id through the card sync manager or by token through the tab service,
 * then swaps in MerchantDetailFragment. A failed load finishes the screen and opens the home
 * screen's error path. ANIMATE_TO_CANCEL_MODE with tabs disabled first asks for tabs to be
 * enabled, and rendering waits for the result. While resumed, the screen listens for card sync and
 * login events and forwards location and refresh events to the fragment.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.CardSyncManager;
import com.squareup.cardcase.NetworkCardSyncManager;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.cardcase.ui.fragment.MerchantDetailFragment;
import com.squareup.cardcase.ui.fragment.MessageSheetFragment;
import com.squareup.log.GsonEntry;
import com.squareup.log.ServerLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantEntityResponse;
import com.squareup.server.cardcase.TabService;

public class MerchantDetailActivity extends MerchantThemedActivity implements CardSyncManager.Listener,
    Authenticator.Listener {
  public static final String DETAIL_FRAGMENT_TAG = "DETAIL_FRAGMENT_TAG";
  public static final String LOADING_FRAGMENT_TAG = "TAG_LOADING_FRAGMENT";
  private static final String MERCHANT_LOG_CREATE_CATEGORY = "merchant/view";
  /**
   * Holds a ShowStyle as a Serializable; when the extra is absent, getShowStyle falls back to
   * OPEN_TAB_MODE.
   */
  public static final String EXTRA_SHOW_STYLE = "show-style-extra";

  public enum ShowStyle {
    ANIMATE_TO_CANCEL_MODE, CANCEL_MODE, OPEN_TAB_MODE, LOADING_MODE
  }

  /**
   * No merchant object is attached, so onCreate sees merchant as null and loads the merchant by
   * this id.
   */
  public static Intent buildLoadAndShowByIdIntent(Context from, String merchantId) {
    Intent intent = new Intent(from, MerchantDetailActivity.class);
    intent.putExtra("com.squareup.cardcase.ui.MERCHANT_ID", merchantId);
    intent.putExtra(EXTRA_SHOW_STYLE, ShowStyle.LOADING_MODE);
    return intent;
  }

  /**
   * Used only when no id extra is present, because performLoad checks the id first.
   */
  public static Intent buildLoadAndShowByTokenIntent(Context from, String token) {
    Intent intent = new Intent(from, MerchantDetailActivity.class);
    intent.putExtra("extra_merchant_token", token);
    intent.putExtra(EXTRA_SHOW_STYLE, ShowStyle.LOADING_MODE);
    return intent;
  }

  /**
   * ANIMATE_TO_CANCEL_MODE may first send the user through enabling tabs before the details
   * appear.
   */
  public static void showAndOpenTab(Context from, User merchant) {
    from.startActivity(getShowMerchantIntent(from, merchant, MerchantDetailActivity.ShowStyle.ANIMATE_TO_CANCEL_MODE));
  }

  public static void show(Context from, User merchant, ShowStyle style) {
    from.startActivity(getShowMerchantIntent(from, merchant, style));
  }

  public static Intent getShowMerchantIntent(Context context, User merchant, ShowStyle showStyle) {
    Intent intent = new Intent(context, MerchantDetailActivity.class);
    // The same key MerchantDetailFragmentActivity uses to hand the merchant to its fragment.
    intent.putExtra("com.squareup.cardcase.ui.MERCHANT", merchant);
    intent.putExtra(EXTRA_SHOW_STYLE, showStyle);
    return intent;
  }

  /**
   * Matched in handleActivityResult to recognise the tab-enabling result.
   */
  public static final int REQUEST_CODE_ENABLE_TABS = 684;

  @Inject private CardSyncManager cardSyncManager;
  @Inject private TabsCapability tabsCapability;
  @Inject private TabService tabService;
  @Inject private ServerLog serverLog;

  /**
   * Set by handleActivityResult so that rendering happens on the next onResume instead of inside
   * the result callback.
   */
  private boolean renderInOnResume;
  private MerchantDetailFragment detailFragment;
  /**
   * Null until cardsUpdated runs; handed to each id-based load.
   */
  private CardCaseMerchants favorites;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_container);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // If there's no merchant object, renderAFragment will try to load it.

    // make sure tabs work.
    if (getShowStyle() == MerchantDetailActivity.ShowStyle.ANIMATE_TO_CANCEL_MODE
        && !tabsCapability.areTabsEnabled()) {
      // Nothing is rendered yet; handleActivityResult decides the final style and triggers
      // rendering through onResume.
      tabsCapability.enableTabsStrictForResult(this, REQUEST_CODE_ENABLE_TABS);
    } else {
      renderAFragment();
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Re-renders unless finishing; an existing detail fragment is kept, because
    // showDetailsFragment only creates one when none is tagged.
    if (!isFinishing()) {
      this.renderAFragment();
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        handled = true;
        break;
    }
    // Home closes the screen; any other item falls through to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    // Listeners are added here and removed in onPause, so card and login events arrive only while
    // the screen is in front.
    cardSyncManager.listenForCardUpdates(this);
    authenticator.addListener(this);
    authenticator.refresh(this);
    // Clear the flag first so a later resume does not render twice.
    if (renderInOnResume) {
      renderInOnResume = false;
      renderAFragment();
    }
  }

  @Override protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_ENABLE_TABS) {
      // A refused or cancelled request rewrites the intent's style, so getShowStyle returns
      // OPEN_TAB_MODE when the fragment is built.
      if (resultCode != RESULT_OK) {
        // tabs weren't enabled, so fall back to OPEN_TAB_MODE
        getIntent().putExtra(MerchantDetailActivity.EXTRA_SHOW_STYLE,
            MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE);
      }
      // Set on either result, so the details always render once the screen resumes.
      renderInOnResume = true;
    }
  }

  @Override protected void onPause() {
    super.onPause();
    authenticator.removeListener(this);
    cardSyncManager.removeListener(this);
  }

  private void renderAFragment() {
    if (merchant == null) {
      showLoadingFragment();
    } else {
      // Logs a view only when the merchant was already known; merchants fetched by performLoad
      // reach showDetailsFragment through merchantLoaded without this entry.
      serverLog.log(new GsonEntry(merchant.getId(), MERCHANT_LOG_CREATE_CATEGORY));
      showDetailsFragment();
    }
  }

  private void showLoadingFragment() {
    MessageSheetFragment loadingFragment = MessageSheetFragment.newInstance(R.string.loading_merchant_title,
        R.string.loading_merchant_message);
    // The tag lets showDetailsFragment detect the loading sheet and fade it out.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, loadingFragment, LOADING_FRAGMENT_TAG)
        .commit();
    performLoad();
  }

  private void performLoad() {
    String merchantId = getIntent().getStringExtra("com.squareup.cardcase.ui.MERCHANT_ID");
    String token = getIntent().getStringExtra("extra_merchant_token");

    // The id wins over the token, and an intent with neither ends in the error path.
    if (merchantId != null) {
      NetworkCardSyncManager.UpdateCardDetails updateRequest = new NetworkCardSyncManager.UpdateCardDetails(merchantId,
          favorites, tabService) {
        @Override protected void onCardDetailResponse(User updated) {
          // A null merchant from the sync request is treated as a failed load.
          if (updated == null) {
            MerchantDetailActivity.this.unableToLoadMerchant();
          } else {
            MerchantDetailActivity.this.merchantLoaded(updated);
          }
        }
      };
      cardSyncManager.updateCard(updateRequest);
    } else if (token != null) {
      ErrorLoggingCallback<MerchantEntityResponse> callback = new ErrorLoggingCallback<MerchantEntityResponse>(
          "Loading merchant from token: " + token) {
        @Override public void call(MerchantEntityResponse wrapper) {
          // A reply without a wrapper or user does nothing, so the loading sheet stays on screen.
          if (wrapper != null && wrapper.getUser() != null) {
            MerchantDetailActivity.this.merchantLoaded(wrapper.getUser());
          }
        }

        @Override public void serverError(String errorResponse, int statusCode) {
          // The superclass logs the error first; then the screen gives up on the merchant.
          super.serverError(errorResponse, statusCode);
          MerchantDetailActivity.this.unableToLoadMerchant();
        }

        @Override public void clientError(MerchantEntityResponse response, int statusCode) {
          super.clientError(response, statusCode);
          MerchantDetailActivity.this.unableToLoadMerchant();
        }
      };
      tabService.merchantStatusByToken(token, callback);
    } else {
      unableToLoadMerchant();
    }
  }

  private void unableToLoadMerchant() {
    // Finish before launching the home screen, and suppress the transition animation so the switch
    // shows no animation.
    finish();
    PayHomeActivity.startOnMerchantDetailError(this);
    overridePendingTransition(0, 0);
  }

  private void merchantLoaded(User updated) {
    // Whatever style the loading intent had, the rebuilt intent asks for OPEN_TAB_MODE.
    Intent newIntent = MerchantDetailActivity.getShowMerchantIntent(this, updated, MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE);
    updateMerchant(updated, newIntent);
    if (!isFinishing()) {
      showDetailsFragment();
    }
  }

  private void showDetailsFragment() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Fade only when the loading sheet is being replaced; a first render with a known merchant
    // swaps in without animation.
    if (getSupportFragmentManager().findFragmentByTag(LOADING_FRAGMENT_TAG) != null) {
      transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    detailFragment = (MerchantDetailFragment) getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);
    // When a detail fragment is already tagged, nothing is replaced; it stays in place, whatever
    // merchant or style it was created with.
    if (detailFragment == null) {
      detailFragment = MerchantDetailFragment.newInstance(merchant, getShowStyle());
      transaction.replace(R.id.fragment_container, detailFragment, DETAIL_FRAGMENT_TAG).commit();
      // Run now, so the fragment is created before replies waiting on the main thread reach it.
      getSupportFragmentManager().executePendingTransactions();
    }
  }

  private ShowStyle getShowStyle() {
    Intent intent = getIntent();
    // Falls back to OPEN_TAB_MODE for intents built without a style, such as ones from other
    // callers.
    if (intent.hasExtra(EXTRA_SHOW_STYLE)) {
      return (ShowStyle) intent.getSerializableExtra(EXTRA_SHOW_STYLE);
    } else {
      return ShowStyle.OPEN_TAB_MODE;
    }
  }

  @Override public void onLocationProviderStatusChanged() {
    // Events that arrive before the detail fragment exists are dropped.
    if (detailFragment != null) {
      detailFragment.onLocationProviderStatusChanged();
    }
  }

  @Override public void cardsUpdated(CardCaseMerchants merchants) {
    // Cached for the next id-based load in performLoad.
    favorites = merchants;
  }

  @Override public void updateCard(User updated) {
  }

  @Override public void onLocationChanged(Location newLocation) {
    if (detailFragment != null) {
      detailFragment.onLocationChanged(newLocation);
    }
  }

  @Override public void afterLogin(User user) {
  }

  @Override public void afterLogout() {

  }

  @Override public void afterRefresh(User user) {
    // A refreshed login redraws the fragment; before the fragment exists, the refresh is ignored.
    if (detailFragment != null) {
      detailFragment.updateUi();
    }
  }
}
