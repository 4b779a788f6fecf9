/*
 * Base for list screens that fetch a merchant directory and show it, switching a flipper panel
 * between a spinner, the list and a message sheet. Subclasses supply the fetch through
 * buildProvider and the list through buildAdapter, and both are created once in onCreate.
 * performInitialLookup hands a DirectoryCall to the provider. Its call routes an empty or failed
 * result to the message sheet and a non-empty one to the adapter, and retry buttons rerun the same
 * fetch. Location updates and card sync callbacks feed the adapter, and ItemListener turns row
 * actions into analytics, tab actions and detail screens.
 */
package com.squareup.cardcase.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.inject.Provider;
import com.squareup.AnalyticsService;
import com.squareup.Authenticator;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.CardSyncManager;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.CardActions;
import com.squareup.cardcase.ui.CloseTab;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.cardcase.ui.MessageSheet;
import com.squareup.cardcase.ui.PaymentDetailActivity;
import com.squareup.cardcase.ui.TabListenerLifecyclePlugin;
import com.squareup.cardcase.ui.adapter.MerchantAdapter;
import com.squareup.cardcase.ui.list.MerchantListItem;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.tab.TabMonitors;
import com.squareup.tab.TabUtil;
import com.squareup.ui.SquareActivity;
import com.squareup.util.Strings;
import com.squareup.widgets.PersistentViewFlipper;

import javax.inject.Inject;

import retrofit.core.Callback;

/**
 * Show the "registers" of merchants displayed behind such pay activities as
 * Favorites and Nearby.
 *
 */
public abstract class MerchantsListFragment extends PayHomeFragment
    implements CardSyncManager.Listener {
  /**
   * Source of the directory response; fetchInitial reports the result or failure to the given
   * callback, which here is always a DirectoryCall.
   */
  public interface MerchantsProvider {
    void fetchInitial(Callback<DirectoryMerchantsResponse> callback);
  }

  // Set by setTabServiceBinder()
  TabMonitorServiceBinder binder;
  @Inject AnalyticsService analytics;
  @Inject CardSyncManager cardSyncManager;
  @Inject Authenticator authenticator;
  @Inject CardCaseBitmaps bitmaps;
  @Inject Provider<CloseTab> closeTabProvider;
  @Inject CardActions cardActions;
  @Inject TabMonitors tabMonitors;
  @Inject TabUtil tabUtil;

  /**
   * Queried by ItemListener for a merchant's open tab when a row is tapped or a tab is closed.
   */
  TabListenerLifecyclePlugin tabPlugin;

  /**
   * Set in onCreate only while null, so it also guards the one-time setup there; onToggleFavorite
   * casts it to SquareActivity.
   */
  Context context;
  User loggedInUser;

  /**
   * Starts as an empty placeholder so the field is non-null before onCreate; buildAdapter replaces
   * it, and onCreateView attaches the replacement to the list.
   */
  MerchantAdapter adapter = new MerchantAdapter.Empty();

  MerchantsProvider provider;
  /**
   * Latest favorites from cardsUpdated; null until the first sync arrives, and passed as-is to the
   * favorite toggle.
   */
  CardCaseMerchants favorites;

  ListView listView;
  PersistentViewFlipper panel;
  ProgressBar progressBar;
  MessageSheet messageSheet;

  ItemListener itemListener;
  /**
   * Set when the first lookup starts and never reset here, so onResume and onLocationChanged start
   * the fetch at most once; later fetches come only from retry buttons.
   */
  boolean startedLoading;

  /**
   * Called once from onCreate; the provider decides which directory this screen fetches.
   */
  protected abstract MerchantsProvider buildProvider();
  protected abstract MerchantAdapter buildAdapter();

  /** Callback to make call to merchant listing endpoint and handle error cases. */
  public abstract class DirectoryCall implements Callback<DirectoryMerchantsResponse> {
    /**
     * Starts the request, and retry buttons call it again, so it must route the response back to
     * this same callback.
     */
    public abstract void kickOff ();

    /**
     * Final so subclasses cannot skip the panel switch: a response with no merchants shows the
     * message sheet and calls onEmpty, and any other shows the list and calls onSuccess.
     */
    @Override public final void call(DirectoryMerchantsResponse response) {
      if (response.getMerchants().isEmpty()) {
        panel.setDisplayedChildById(messageSheet.getId());
        onEmpty();
      } else {
        panel.setDisplayedChildById(listView.getId());
        onSuccess(response);
      }
    }

    public void onSuccess (DirectoryMerchantsResponse response) {
      adapter.updateMerchants(response);
    }

    /**
     * No retry button here, because an empty directory is a valid result rather than a failure.
     */
    public void onEmpty () {
      showError(R.string.directory_no_merchants_title, R.string.directory_no_merchants_message,
          false);
    }

    /**
     * Hands control to the activity's workflow to handle the expired session.
     */
    @Override
    public void sessionExpired () {
      SquareActivity activity = getSquareActivity();
      activity.getWorkflow().afterSessionExpired(activity);
    }

    @Override
    public void networkError () {
      showError(R.string.network_error_title, R.string.directory_network_error_message, true);
    }

    /**
     * A missing body gives a null title and an empty message; a body without a message keeps its
     * title but shows an empty message.
     */
    @Override
    public void clientError (DirectoryMerchantsResponse errorBody, int statusCode) {
      String title;
      String message = (errorBody != null && errorBody.getMessage() != null)
          ? errorBody.getMessage()
          : "";
      if (errorBody == null) {
        title = null;
      } else {
        title = errorBody.getTitle();
      }
      showError(title, message, true);
    }

    @Override
    public void serverError (String errorBodyMessage, int statusCode) {
      // Returns early when the fragment is detached, since getResources needs an attached
      // fragment.
      if (!isAdded()) return;

      // A blank server message, for example null or only spaces, falls back to the generic server
      // error text.
      String message = Strings.isBlank(errorBodyMessage)
          ? getResources().getString(R.string.server_error_message)
          : errorBodyMessage;

      showError(getResources().getString(R.string.server_error_title), message, true);
    }

    @Override
    public void unexpectedError (Throwable t) {
      showError(R.string.unexpected_error_title, R.string.unexpected_error_message, true);
    }

    /**
     * Resolving the resource ids needs an attached fragment, so the error is dropped when the
     * fragment is not added.
     */
    protected void showError (int titleId, int messageId, boolean showRetry) {
      if (isAdded()) {
        showError(getString(titleId), getString(messageId), showRetry);
      }
    }

    /** Displays an error message, with an optional retry button. */
    protected void showError (String title, String message, boolean showRetry) {
      // Switches the panel before filling in the text; with showRetry the button reruns this
      // callback's kickOff, so the same request and result handling repeat.
      panel.setDisplayedChildById(messageSheet.getId());
      messageSheet.showMessage(title, message, showRetry);
      if (showRetry) messageSheet.setErrorButton(R.string.try_again, new View.OnClickListener() {
        @Override public void onClick(View v) {
          kickOff();
        }
      });
    }
  }

  protected MerchantsListFragment() {
    super();
  }

  @Override public void setTabServiceBinder(TabMonitorServiceBinder binder) {
    this.binder = binder;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Because this runs only while context is null, the listener, provider and adapter are built
    // at most once per instance, and the adapter's loaded merchants survive later onCreate calls.
    if (context == null) {
      context = getActivity();
      loggedInUser = authenticator.getUser();
      itemListener = new ItemListener();
      provider = buildProvider();
      adapter = buildAdapter();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // The view is rebuilt here each time but reuses the same adapter and listener, so loaded
    // merchants reappear without another fetch.
    panel = (PersistentViewFlipper) inflater.inflate(R.layout.merchants_panel, container, false);

    progressBar = (ProgressBar) panel.findViewById(android.R.id.progress);
    messageSheet = (MessageSheet) panel.findViewById(R.id.message_sheet);

    listView = (ListView) panel.findViewById(R.id.merchant_list);
    listView.setOnScrollListener(itemListener);
    listView.setAdapter(adapter);

    return panel;
  }

  @Override public void onResume() {
    super.onResume();
    // Card updates are received only between onResume and onPause.
    cardSyncManager.listenForCardUpdates(this);
    // With no data yet, a lookup starts only when a location exists and none has started;
    // otherwise the spinner shows until onLocationChanged starts the load or the pending response
    // arrives, unless a finished load already left its message sheet showing.
    if (adapter.isEmpty()) {
      if (getLocation() != null && !startedLoading) {
        performInitialLookup();
      } else if (panel.getCurrentView() != messageSheet) {
        panel.setDisplayedChildById(progressBar.getId());
      }
    } else {
      // With merchants already loaded, the rows are redrawn and the list is shown without a new
      // fetch.
      adapter.notifyDataSetChanged();
      panel.setDisplayedChildById(listView.getId());
    }
  }

  @Override public void onPause() {
    super.onPause();
    cardSyncManager.removeListener(this);
  }

  protected void performInitialLookup() {
    // Marked before the request goes out so that repeated resume or location events cannot start a
    // second fetch.
    startedLoading = true;
    new DirectoryCall() {
      @Override public void onSuccess(DirectoryMerchantsResponse response) {
        adapter.updateMerchants(response);
      }

      @Override public void kickOff() {
        // Passes this same callback to the provider, so a retry reuses it instead of creating a
        // new DirectoryCall.
        performInitialLookup(this);
      }
    }.kickOff();
  }

  /**
   * Overridable route to the provider; each call issues a fresh fetch with the given callback.
   */
  protected void performInitialLookup(DirectoryCall callback) {
    provider.fetchInitial(callback);
  }

  /**
   * Every location goes to the adapter, but only one that arrives before any lookup has started
   * also begins the fetch.
   */
  @Override public void onLocationChanged(Location location) {
    adapter.updateLocation(location);
    if (!startedLoading) performInitialLookup();
  }

  @Override public void cardsUpdated(CardCaseMerchants updated) {
    // Kept so that onToggleFavorite has the current set.
    favorites = updated;
    adapter.updateFavorites(updated);
  }

  @Override public void updateCard(User merchant) {
    // Unused.
  }

  /**
   * Redraws the rows without refetching merchants.
   */
  @Override public void tabsChanged() {
    adapter.notifyDataSetChanged();
  }

  /**
   * Single listener for row actions and list scrolling; it shares the fragment's adapter, tab
   * plugin and context.
   */
  class ItemListener implements MerchantListItem.Listener,
      AbsListView.OnScrollListener {
    /** The row, if any, that had revealed action buttons. */
    MerchantListItem revealedRow;

    @Override public void onShare(User merchant) {
      analytics.log("evt_share_card",
          "intent_component_name", "unknown (nearby long-press)",
          "intent_component_package", "unknown (nearby long-press");
      // Opens a system chooser for the share intent; the zero transition values on the next line
      // suppress the activity animation.
      getSquareActivity().startActivity(
          Intent.createChooser(cardActions.createShareCardIntent(merchant), getString(R.string.share_card_dialog_title)));
      getSquareActivity().overridePendingTransition(0, 0);
    }

    @Override public void onToggleFavorite(User merchant) {
      cardActions.doToggleFavorites((SquareActivity) context, merchant, favorites);
    }

    @Override public void viewMerchant(User merchant, boolean isFeaturedMerchant) {
      // The event name depends on whether the row is featured.
      String eventName = isFeaturedMerchant ?
          "curated_merchant_clicked" : "directory_merchant_clicked";
      analytics.log(eventName, "merchant_id", merchant.getId());

      Tab openTab = tabPlugin.getOpenTabForMerchant(merchant);
      // A merchant with no open tab opens the detail screen in OPEN_TAB_MODE, and one with an open
      // tab opens it in CANCEL_MODE.
      MerchantDetailActivity.ShowStyle style = openTab == null
          ? MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE
          : MerchantDetailActivity.ShowStyle.CANCEL_MODE;

      MerchantDetailActivity.show(context, merchant, style);
    }

    @Override public void checkIn(User merchant) {
      analytics.log("directory_open_tab_clicked", "merchant_id", merchant.getId());
      MerchantDetailActivity.showAndOpenTab(context, merchant);
    }

    /**
     * Both closeTab and cancelCheckIn ignore their tab argument and look up the merchant's current
     * open tab again.
     */
    @Override public void closeTab(User merchant, Tab openTab) {
      doCloseTab(merchant);
    }

    @Override public void cancelCheckIn(User merchant) {
      doCloseTab(merchant);
    }

    /**
     * With no open tab, only redraws. Otherwise it closes the tab: on success, a tab running with
     * items opens its payment detail and any other tab only redraws, and the error callback does
     * nothing.
     */
    private void doCloseTab(User merchant) {
      Tab tab = tabPlugin.getOpenTabForMerchant(merchant);
      if (tab == null) {
        adapter.notifyDataSetChanged();
      } else {
        closeTabProvider.get().close(
            tab,
            new CloseTab.SuccessListener() {
              @Override public void onTabClosed(Tab closedTab) {
                if (tab.isRunningWithItems()) {
                  PaymentDetailActivity.show(getActivity(), tab.getId());
                } else {
                  adapter.notifyDataSetChanged();
                }
              }

              @Override public void onTabClosingError(Tab tab) {
              }
            });
      }
    }

    /**
     * Keeps at most one revealed row: the previous row is hidden before the new one is stored.
     */
    @Override public void onReveal(MerchantListItem row) {
      if (revealedRow != null) revealedRow.unreveal();
      revealedRow = row;
    }

    @Override public void onUnreveal() {
      revealedRow = null;
    }

    /**
     * Any scroll state change, including a return to idle, hides the revealed row's buttons; the
     * field itself is cleared only through onUnreveal.
     */
    @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {
      if (revealedRow != null) {
        // Scrolling while a row has its action buttons displayed: hide them
        revealedRow.unreveal();
      }
    }

    @Override public void onScroll(AbsListView absListView, int firstVisibleItem,
        int visibleItemCount, int totalItemCount) {
      // Nothing
    }
  }
}
