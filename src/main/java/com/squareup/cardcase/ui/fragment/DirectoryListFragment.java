/*
 * Lists nearby merchants in a list headed by a curated gallery and ended by a footer, loads more
 * as the user scrolls, and swaps in a separate adapter for search results. Each request is an
 * anonymous DirectoryCall whose kickOff asks DirectoryProvider, a thin wrapper over TabService,
 * and whose onSuccess feeds one of the two adapters. The calls share pageLimit (merchants
 * requested so far), loadingMore (blocks overlapping page loads) and lastRequestLocation. The
 * directory is refreshed in two cases: data older than ten minutes, checked on resume and then
 * each minute until pause, or a move of 100 m or more. Neither refresh runs while the search
 * adapter is showing.
 */
package com.squareup.cardcase.ui.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.TabListenerLifecyclePlugin;
import com.squareup.cardcase.ui.adapter.DirectoryAdapter;
import com.squareup.cardcase.ui.adapter.MerchantAdapter;
import com.squareup.cardcase.ui.adapter.SimpleMerchantAdapter;
import com.squareup.cardcase.ui.list.MerchantListFooter;
import com.squareup.location.CoreLocations;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.ui.search.SearchListener;
import com.squareup.widgets.CuratedMerchantsGallery;

import javax.inject.Inject;

import retrofit.core.Callback;

public class DirectoryListFragment extends MerchantsListFragment
        implements CuratedMerchantsGallery.Listener, AbsListView.OnScrollListener {

  /** See {@link #checkForStaleness()}. */
  public static final long STALE_DATA_THRESHOLD_MS = 10 * 60 * 1000;

  /**
   * Period of the staleness timer, so data past the threshold is noticed at most about a minute
   * late while resumed.
   */
  private static final int STALENESS_CHECK_MS = 60 * 1000;
  /**
   * How far the device must move from lastRequestLocation before onLocationChanged refreshes the
   * directory.
   */
  private static final int REFRESH_DISTANCE_METERS = 100;

  /** The max {@link User} size for initial pays home api requests. */
  public static final int INITIAL_MERCHANT_REQUEST_SIZE = 10;

  /** The default "max" # of merchants to request each time we load more. */
  public static final int MERCHANT_INCREMENT = 10;

  /** The absolute max that the user can request. */
  public static final int MAX_MERCHANT_LIMIT = 100;

  /** The max number of curated results that may be returned. */
  public static final int MAX_CURATED_MERCHANTS = 5;

  /** How many items to return for each page of the merchant search. */
  public static final int SEARCH_REQUEST_SIZE = 15;

  public static DirectoryListFragment newInstance(TabListenerLifecyclePlugin tabPlugin,
      SearchListener searchListener) {
    DirectoryListFragment fragment = new DirectoryListFragment();
    // The plugin and listener are kept in fields, not in the fragment's arguments bundle.
    fragment.tabPlugin = tabPlugin;
    fragment.searchListener = searchListener;
    return fragment;
  }

  @Inject CuratedMerchantsGallery.Factory curatedFactory;
  @Inject MerchantListFooter.Factory footerFactory;
  @Inject DirectoryProvider directoryProvider;

  private SearchListener searchListener;
  private CuratedMerchantsGallery gallery;
  private MerchantListFooter footer;

  private MerchantAdapter searchAdapter;
  private DirectoryAdapter directoryAdapter;

  /**
   * Set by onScroll just before loadMore, and cleared only when that call succeeds or reports an
   * error; while it is set, scrolling starts no further loads.
   */
  boolean loadingMore;
  /**
   * Total merchants requested in directory mode: at least 10 from onCreate, up 10 per successful
   * loadMore, capped at 100, and reused by doRefresh so a refresh keeps the current depth.
   */
  int pageLimit;
  private CountDownTimer stalenessTimer;
  private Location lastRequestLocation;

  @Override public void enterSearchMode() {
    panel.setDisplayedChildById(listView.getId());
    // Clearing first keeps results of an earlier query from showing; isSearchMode is true exactly
    // while this adapter is on the list.
    searchAdapter.clear();
    adapter = searchAdapter;
    listView.setAdapter(adapter);
  }

  @Override public void exitSearchMode() {
    panel.setDisplayedChildById(listView.getId());
    // The directory adapter was left untouched during search, so its merchants come back without a
    // request.
    adapter = directoryAdapter;
    listView.setAdapter(adapter);
  }

  @Override public void performSearch(final String query) {
    // The progress bar shows until a reply; an empty merchant list and onEmpty both end on the
    // same no-results sheet without a retry button.
    panel.setDisplayedChildById(progressBar.getId());
    new DirectoryCall() {
      @Override public void onSuccess(DirectoryMerchantsResponse response) {
        if (!response.getMerchants().isEmpty()) {
          panel.setDisplayedChildById(listView.getId());
          searchAdapter.updateMerchants(response);
        } else {
          showError(R.string.no_results_error_title, R.string.no_results_error_message, false);
        }
      }

      @Override public void onEmpty() {
        showError(R.string.no_results_error_title, R.string.no_results_error_message, false);
      }

      @Override public void kickOff() {
        directoryProvider.search(SEARCH_REQUEST_SIZE, query, this);
      }
    }.kickOff();
  }

  @Override public void onCuratedMerchantClicked(User merchant) {
    itemListener.viewMerchant(merchant, true);
  }

  /**
   * The request asks for newLimit merchants in total, not only the next ten; pageLimit moves only
   * on success, so a failed page is retried at the same size on the next scroll. Example:
   * pageLimit 90 gives newLimit 100, success sets pageLimit to 100, the footer shows the cap, and
   * onScroll loads no more.
   */
  protected void loadMore() {
    footer.showProgress();
    final int newLimit = pageLimit + MERCHANT_INCREMENT;
    new DirectoryCall() {
      @Override public void onSuccess(DirectoryMerchantsResponse response) {
        pageLimit = Math.min(MAX_MERCHANT_LIMIT, newLimit);
        if (pageLimit >= MAX_MERCHANT_LIMIT) {
          footer.showMaxedOut(MAX_MERCHANT_LIMIT);
        }
        directoryAdapter.updateMerchants(response);
        loadingMore = false;
      }

      // Errors while paging go to the footer instead of a full-screen sheet, so the loaded list
      // stays visible, and clearing loadingMore lets the next scroll try again.
      @Override protected void showError(String title, String message, boolean showRetryButton) {
        footer.showError(R.string.showing_nearest_places_error);
        loadingMore = false;
      }

      @Override public void kickOff() {
        directoryProvider.fetch(newLimit, MAX_CURATED_MERCHANTS, this);
      }
    }.kickOff();
  }

  @Override protected MerchantAdapter buildAdapter() {
    // The gallery and directory adapter use the activity's location, while the search adapter is
    // given getLocation().
    Location location = getSquareActivity().getLocation();
    // TODO: How do we know if the location is salient? Need location provider API...
    searchAdapter =
        new SimpleMerchantAdapter(getLayoutInflater(null), tabMonitors, tabUtil, bitmaps,
            itemListener, getLocation(), false);
    // Gallery and footer are built here, then passed to the directory adapter, which shows them as
    // its header and footer.
    this.gallery = curatedFactory.create(getActivity(), location, this, bitmaps);
    this.footer = footerFactory.create(getActivity(), searchListener);
    directoryAdapter =
        new DirectoryAdapter(getActivity().getLayoutInflater(), tabMonitors, tabUtil, bitmaps,
            itemListener, location, gallery, footer);
    return directoryAdapter;
  }

  /**
   * The trigger name and value go into the analytics event, with the time in ms from before the
   * request until the adapter has been updated.
   */
  private void doRefresh(final String analyticsExtraKey, final String analyticsExtraValue) {
    final long requestStart = System.currentTimeMillis();
    new DirectoryCall() {
      @Override public void onSuccess(DirectoryMerchantsResponse directoryMerchantsResponse) {
        directoryAdapter.updateMerchants(directoryMerchantsResponse);
        final long requestEnd = System.currentTimeMillis();
        final String refreshTimeElapsed = String.valueOf(requestEnd - requestStart);
        analytics.log("directory_refreshed", analyticsExtraKey, analyticsExtraValue, "time_elapsed",
            refreshTimeElapsed);
      }

      @Override public void kickOff() {
        directoryProvider.fetch(pageLimit, MAX_CURATED_MERCHANTS, this);
      }
    }.kickOff();
  }

  @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    itemListener.onScrollStateChanged(view, scrollState);
  }

  @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // Loads only outside search, with no load in flight, below the cap, and when the last visible
    // row is among the final three. Example: 20 rows, first visible 12, 6 visible gives 18 > 17,
    // so a load starts.
    if (listView.getAdapter() != searchAdapter && !loadingMore && pageLimit < MAX_MERCHANT_LIMIT
        && visibleItemCount + firstVisibleItem > totalItemCount - 3) {
      loadingMore = true;
      loadMore();
    }
  }

  @Override protected void updateActionBarBackStatus(ActionBar actionBar) {
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
  }

  @Override public void cardsUpdated(CardCaseMerchants merchants) {
    // The gallery gets the new favorites before the superclass handles the update.
    gallery.setFavorites(merchants);
    super.cardsUpdated(merchants);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.findItem(R.id.search).setVisible(true);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Raises an unset pageLimit of 0 to 10 and keeps any larger value already there.
    pageLimit = Math.max(pageLimit, INITIAL_MERCHANT_REQUEST_SIZE);
    loadingMore = false;
    // Interval equals duration, so onTick is unused and onFinish restarts the countdown, giving a
    // check every minute until onPause cancels it.
    stalenessTimer = new CountDownTimer(STALENESS_CHECK_MS, STALENESS_CHECK_MS) {
      @Override public void onTick(long l) { //Do nothing.
      }

      @Override public void onFinish() {
        SquareLog.debug("stalenessTimer just woke up: check to see if we need to update");
        checkForStaleness();
        start();
      }
    };
    setHasOptionsMenu(true);
  }

  @Override public void onResume() {
    super.onResume();
    // Checking at once means a return after a long pause refreshes without waiting a full minute.
    checkForStaleness();
    stalenessTimer.start();
    gallery.onResume();
  }

  /**
   * Lazily makes sure that the directory is up to date, every {@link #STALE_DATA_THRESHOLD_MS} ms.
   */
  private void checkForStaleness() {
    // Skipped in search mode; the next timer tick after leaving search checks again.
    if (!isSearchMode() && directoryAdapter.getMsSinceLastUpdate() > STALE_DATA_THRESHOLD_MS) {
      SquareLog.debug("Data is too old: refresh!");
      doRefresh("staleness_ms", Long.toString(directoryAdapter.getMsSinceLastUpdate()));
    }
  }

  private boolean isSearchMode() {
    return listView.getAdapter() == searchAdapter;
  }

  @Override public void onPause() {
    super.onPause();
    stalenessTimer.cancel();
    gallery.onPause();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    final View view = super.onCreateView(inflater, container, bundle);
    listView.setOnScrollListener(this);
    return view;
  }

  @Override protected MerchantsProvider buildProvider() {
    return directoryProvider;
  }

  @Override protected void performInitialLookup() {
    super.performInitialLookup();
    // The location of the first lookup is the starting point for distance refreshes.
    lastRequestLocation = getLocation();
  }

  @Override public void onLocationChanged(Location location) {
    super.onLocationChanged(location);
    // Both adapters get the new location in either mode; only the refresh depends on mode.
    searchAdapter.updateLocation(location);
    directoryAdapter.updateLocation(location);
    // lastRequestLocation is set by performInitialLookup and whenever a distance refresh starts, so
    // distance is measured from the latest lookup.
    double dist = CoreLocations.vectorBetween(location, lastRequestLocation).getMeters();
    // Example: a 150 m move refreshes and makes this location the new baseline; a 60 m move does
    // nothing and keeps the old baseline, so small moves add up until one reaches 100 m.
    if (!isSearchMode() && dist >= REFRESH_DISTANCE_METERS) {
      lastRequestLocation = location;
      doRefresh("distance", Double.toString(dist));
    }
  }

  /**
   * Maps the fragment's requests onto TabService: the first load uses the fixed sizes 10 and 5,
   * fetch takes both limits from the caller, and search passes a limit and query.
   */
  public static class DirectoryProvider implements MerchantsProvider {
    private TabService tabService;

    @Inject public DirectoryProvider(TabService tabService) {
      this.tabService = tabService;
    }

    @Override public void fetchInitial(Callback<DirectoryMerchantsResponse> callback) {
      tabService.merchantsHomeView(INITIAL_MERCHANT_REQUEST_SIZE, MAX_CURATED_MERCHANTS, callback);
    }

    public void fetch(final int maxTotalLimit, int maxCuratedLimit,
        Callback<DirectoryMerchantsResponse> callback) {
      tabService.merchantsHomeView(maxTotalLimit, maxCuratedLimit, callback);
    }

    public void search(int limit, String query, Callback<DirectoryMerchantsResponse> callback) {
      tabService.searchRelevant(limit, query, callback);
    }
  }
}
