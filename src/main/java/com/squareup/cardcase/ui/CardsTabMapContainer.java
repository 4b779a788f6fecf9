/*
 * Shows merchants on a map around the device location and refetches them whenever the map moves or
 * zooms or a search query changes. Each query becomes a FetchMerchantsTask run on a single
 * background thread, and starting one cancels the previous, so only the latest result reaches the
 * map. The background callable asks TabService for merchants inside the visible bounds and blocks
 * on a latch until the service callback finishes. done() then posts the result to the UI thread,
 * where ResponseCallback rebuilds the merchant overlay, and tapping a marker shows one shared
 * balloon view. init must run before the other methods, since it creates the executor, map
 * references and overlays.
 */
package com.squareup.cardcase.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.google.inject.Inject;
import com.squareup.AfterCallback;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.image.BitmapFetcher;
import com.squareup.persistent.AsyncCallback;
import com.squareup.server.User;
import com.squareup.server.cardcase.ExploreMerchantsResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.ui.DialogFactory;
import com.squareup.ui.LifecyclePluggable;
import com.squareup.ui.ManagedDialog;
import com.squareup.ui.SquareActivity;
import com.squareup.util.Strings;
import com.squareup.widgets.maps.BalloonView;
import com.squareup.widgets.maps.Bounds;
import com.squareup.widgets.maps.MapContainer;
import com.squareup.widgets.maps.Maps;
import com.squareup.widgets.maps.MerchantItemizedOverlay;
import com.squareup.widgets.maps.MerchantOverlayItem;
import com.squareup.widgets.maps.SquareMapView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class CardsTabMapContainer extends MapContainer implements SquareMapView.OnMapChangeListener {
  @Inject private TabService tabService;
  @Inject private CardCaseBitmaps cardCaseBitmaps;

  /**
   * Zoom is clamped to the min and max only when the user asks to recenter; the default is set
   * once in init.
   */
  private static final int ZOOM_LEVEL_MIN = 15;
  private static final int ZOOM_LEVEL_DEFAULT = 16;
  private static final int ZOOM_LEVEL_MAX = 19;

  private SquareMapView mapView;
  private MerchantItemizedOverlay merchantsOverlay;

  private BalloonView balloonView;
  private int balloonVerticalOffset;
  /**
   * An empty string means browse mode; showOverlays and onEnterSearchMode test it to tell search
   * mode apart.
   */
  private String lastQuery = "";

  /**
   * Set on the first location update and never cleared, so only the first fix moves the map on its
   * own.
   */
  private boolean hasLocationFix;
  private Location myLocation;
  private MyLocationOverlay myLocationOverlay;

  private BitmapFetcher bitmapSource;
  private ExecutorService executorService;
  /**
   * Holds only the most recently started task; executeQuery cancels it before replacing it, and
   * the search dialog's cancel listener cancels it too.
   */
  private FetchMerchantsTask pendingRequest;

  /**
   * Created on the first search through the activity's dialog manager and reused for later
   * searches.
   */
  private ManagedDialog searchDialog;

  public CardsTabMapContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void init(final SquareActivity activity, Bundle savedInstanceState, LifecyclePluggable pluggable) {
    super.init(activity, savedInstanceState, pluggable);
    // One thread runs fetches one at a time; onDestroy shuts it down with interruption.
    this.executorService = Executors.newSingleThreadExecutor();
    this.bitmapSource = cardCaseBitmaps.getMerchantListCache();
    this.mapView = getMapView();
    this.mapView.getController().setZoom(ZOOM_LEVEL_DEFAULT);
    this.merchantsOverlay = new MerchantItemizedOverlay(activity);

    merchantsOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
      public void onFocusChanged(ItemizedOverlay itemizedOverlay, OverlayItem overlayItem) {

        if (overlayItem != null) {
          // marker touched, show the balloon
          displayBalloonOverlay((MerchantOverlayItem) overlayItem);
        } else {
          // marker is deselected, hide the balloon
          hideBalloonOverlay();
        }
      }
    });

    // Every pan or zoom now reaches onMapChanged, which refetches with the current query.
    this.mapView.setOnMapChangeListener(this);
    this.myLocationOverlay = new MyLocationOverlay(activity, mapView);
    this.mapView.getOverlays().add(myLocationOverlay);

    // Pixel offset that places the balloon relative to the tapped marker's point.
    this.balloonVerticalOffset = (int) getResources().getDimension(R.dimen.balloon_verical_offset);
  }

  public void onLocationChanged(final Location location) {
    myLocation = location;
    // Only the first fix animates the map; later updates just store the location for
    // centerOnMyLocation.
    if (!hasLocationFix) {
      animateToMyLocation(false);
    }
    hasLocationFix = true;
  }

  private void animateToMyLocation(boolean requestedByUser) {
    mapView.getController().animateTo(Maps.getGeoPoint(myLocation));
    if (requestedByUser) {
      final int zoomLevel = mapView.getZoomLevel();
      // Clamps zoom into 15..19: zoom 12 gives max(min(12,19),15) = 15, zoom 21 gives 19, and at
      // 17 nothing changes, so setZoom is skipped.
      int newZoomLevel = Math.max(Math.min(zoomLevel, ZOOM_LEVEL_MAX), ZOOM_LEVEL_MIN);
      if (zoomLevel != newZoomLevel) {
        mapView.getController().setZoom(newZoomLevel);
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
    myLocationOverlay.enableMyLocation();
    // Shown on each resume until the first fix arrives.
    if (!hasLocationFix) {
      Toast.makeText(getContext(), R.string.waiting_for_your_location, Toast.LENGTH_SHORT).show();
    }
  }

  @Override public void onPause() {
    super.onPause();
    myLocationOverlay.disableMyLocation();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    mapView.setOnMapChangeListener(null);
    // shutdownNow interrupts a fetch blocked on its latch, so that task ends without posting a
    // result.
    executorService.shutdownNow();
  }

  @Override public void onMapChanged(MapView mapView, GeoPoint oldCenter, GeoPoint newCenter, int oldZoomLevel,
      int newZoomLevel) {
   // Reuses lastQuery so a search stays applied while the user pans; each change cancels any fetch
   // still pending.
   executeQuery(lastQuery);
  }

  public void onEnterSearchMode() {
    // Only a non-blank prior search needs the map reset; otherwise nothing is cleared or
    // refetched.
    if (!Strings.isBlank(lastQuery)) {
      merchantsOverlay.clear(true);
      lastQuery = "";
      executeQuery(lastQuery);
    }
  }

  public void onExitSearchMode() {
    // Fetches with an empty query without changing lastQuery.
    executeQuery("");
  }

  public void performSearch(String query) {
    // Stored before the dialog is built, so the dialog factory's message and the callback below
    // read the new query.
    lastQuery = query;

    if (searchDialog == null) {
      searchDialog = activity.manage(new SearchDialogFactory());
    }
    searchDialog.show();
    executeQuery(lastQuery, new ResponseCallback() {
      @Override
      public void onSuccess(final ExploreMerchantsResponse result) {
        // An empty result ends the search here: the dialog closes and lastQuery returns to browse
        // mode without touching the current overlays, while a non-empty result goes on to
        // showOverlays.
        if (result != null && result.getMerchants().isEmpty()) {
          Toast.makeText(getContext(), getContext().getString(R.string.search_toast_no_results, lastQuery),
              Toast.LENGTH_SHORT).show();
          dismissSearchDialog();
          lastQuery = "";
        } else {
          super.onSuccess(result);
        }
      }
    });
  }

  private void executeQuery(String query) {
    executeQuery(query, new ResponseCallback());
  }

  private void executeQuery(String query, AsyncCallback<ExploreMerchantsResponse> callback) {
    // cancel(true) interrupts the worker blocked on the old task's latch, and a cancelled task's
    // done() posts nothing, so stale responses never reach the map.
    if (pendingRequest != null) {
      // cancel prior job!
      pendingRequest.cancel(true);
    }
    pendingRequest = new FetchMerchantsTask(new FetchMerchantsCallable(query), callback);
    executorService.execute(pendingRequest);
  }

  private void displayBalloonOverlay(final MerchantOverlayItem overlayItem) {
    GeoPoint point = overlayItem.getPoint();
    // MODE_MAP anchors the balloon to the marker's geo point so it moves with the map, centred on
    // the point and shifted by balloonVerticalOffset pixels.
    final MapView.LayoutParams layoutParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
        MapView.LayoutParams.WRAP_CONTENT, point, 0, balloonVerticalOffset, MapView.LayoutParams.CENTER);
    layoutParams.mode = MapView.LayoutParams.MODE_MAP;
    // Captured as final so the click listener opens the merchant shown now.
    final User merchant = overlayItem.getMerchant();

    // lazy init
    if (balloonView == null) {
      balloonView = new BalloonView(activity);
      mapView.addView(balloonView, layoutParams);
    }

    // Replaced on every display so a tap always opens the merchant currently in the balloon.
    balloonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MerchantDetailActivity.show(activity, merchant, MerchantDetailActivity.ShowStyle.OPEN_TAB_MODE);

      }
    });

    // update the layout settings for the new overlay item
    balloonView.setLayoutParams(layoutParams);

    balloonView.setData(merchant, bitmapSource);
    balloonView.setVisibility(View.VISIBLE);
  }

  private void hideBalloonOverlay() {
    if (balloonView != null) {
      balloonView.setVisibility(View.GONE);
    }
  }

  private void showOverlays(ExploreMerchantsResponse result) {
    // Any non-empty lastQuery counts as search mode, even one of only spaces, unlike the isBlank
    // test in onEnterSearchMode.
    final boolean isSearchMode = !Strings.isEmpty(lastQuery);
    merchantsOverlay.clear(isSearchMode);
    merchantsOverlay.addOverlays(result.getMerchants());
    // The item returned for the suggested merchants is the focus candidate below and may be null.
    final MerchantOverlayItem firstSuggested = merchantsOverlay.addOverlays(result.getSuggestedMerchants());
    // Before any balloon exists, a suggestion gets focus only if there is one; once a balloon
    // exists, focus moves only in search mode, where setFocus may receive null. Focus changes
    // reach the listener set in init, which shows or hides the balloon.
    if (balloonView == null) {
      if (firstSuggested != null) {
        merchantsOverlay.setFocus(firstSuggested);
      }
    } else {
      if (isSearchMode) {
        merchantsOverlay.setFocus(firstSuggested);
      }
    }

    // The overlay joins the map once, and only after it has items; later results reuse it.
    if (!mapView.getOverlays().contains(merchantsOverlay) && merchantsOverlay.size() > 0) {
      mapView.getOverlays().add(merchantsOverlay);
    }
    mapView.invalidate();
    // Does nothing before the first search, since searchDialog is still null then.
    dismissSearchDialog();
  }

  private void dismissSearchDialog() {
    if (searchDialog != null) {
      searchDialog.dismiss();
    }
  }

  public void centerOnMyLocation() {
    if (hasLocationFix) {
      animateToMyLocation(true);
    }
  }

  /**
   * Default handler, run on the UI thread from FetchMerchantsTask: a response replaces the
   * overlays and an error shows a toast.
   */
  private class ResponseCallback implements AsyncCallback<ExploreMerchantsResponse> {
    @Override
    public void onSuccess(ExploreMerchantsResponse result) {
      showOverlays(result);
    }

    @Override
    public void onError(Throwable t) {
      Toast.makeText(getContext(), R.string.search_toast_error, Toast.LENGTH_SHORT).show();
    }
  }

  private class FetchMerchantsCallable implements Callable<ExploreMerchantsResponse> {
    /**
     * Released by ServerResponseCallback.after(), which turns the asynchronous service call into a
     * blocking one on the executor thread.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private final String query;
    /**
     * Stays null unless the success callback stores a response; FetchMerchantsTask reports null as
     * an error.
     */
    private ExploreMerchantsResponse finalResponse;

    public FetchMerchantsCallable(String query) {
      this.query = query;
    }

    @Override
    public ExploreMerchantsResponse call() throws Exception {

      // Reads the map bounds when the task runs, not when the query was issued.
      tabService.merchantsMapView(getBoxParamFromBounds(mapView.getBounds()), query, 20, new ServerResponseCallback());
      // Blocks until after() fires; an interrupt from cancel or shutdownNow throws here, and
      // done() then posts nothing.
      countDownLatch.await();
      return finalResponse;
    }

    private String getBoxParamFromBounds(Bounds bounds) {
      // The order of points for the box param is:
      //  south west longitude
      //  south west latitude
      //  north east longitude
      //  north east latitude
      StringBuilder sb = new StringBuilder();
      // E6 values are microdegrees: a south-west longitude of -122419400 becomes -122.4194, so the
      // box reads like -122.4194,37.7749,-122.4,37.79.
      sb.append((float) (bounds.getSouthWest().getLongitudeE6() / 1E06));
      sb.append(",");
      sb.append((float) (bounds.getSouthWest().getLatitudeE6() / 1E06));
      sb.append(",");
      sb.append((float) (bounds.getNorthEast().getLongitudeE6() / 1E06));
      sb.append(",");
      sb.append((float) (bounds.getNorthEast().getLatitudeE6() / 1E06));
      return sb.toString();
    }

    private class ServerResponseCallback extends AfterCallback<ExploreMerchantsResponse> {
      public ServerResponseCallback() {
        // The wrapped callback stores the response, and after() then releases the latch.
        super(new ErrorLoggingCallback<ExploreMerchantsResponse>("Explore merchants") {
          @Override
          public void call(ExploreMerchantsResponse result) {
            finalResponse = result;
          }
        });
      }

      @Override
      public void after() {
        // Releases the executor thread waiting in call() once the service callback has finished.
        countDownLatch.countDown();
      }
    }

  }

  private class FetchMerchantsTask extends FutureTask<ExploreMerchantsResponse> {
    private final AsyncCallback<ExploreMerchantsResponse> callback;

    public FetchMerchantsTask(FetchMerchantsCallable fetchMerchantsCallable, AsyncCallback<ExploreMerchantsResponse> callback) {
      super(fetchMerchantsCallable);
      this.callback = callback;
    }

    @Override
    protected void done() {
      // Cancelled tasks skip delivery, so only the latest query reaches its callback.
      if (!isCancelled()) {
        try {
          final ExploreMerchantsResponse response = get();
          // done() runs on the executor thread; posting to the map view moves the callback onto
          // the UI thread, where views and toasts can be touched.
          mapView.post(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                // A null response, meaning no success callback stored one, becomes onError(null).
                // If get() throws, no callback runs at all.
                if (response == null) {
                  callback.onError(null);
                } else {
                  callback.onSuccess(response);
                }
              }
            }
          });
        } catch (InterruptedException ignored) {
          //  Task was interrupted - we don't care
        } catch (ExecutionException ignored) {
        }
      }
    }
  }

  private class SearchDialogFactory implements DialogFactory {
    @Override
    public Dialog newDialog(ManagedDialog managedDialog) {
      ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setCancelable(true);
      // The message is rendered as HTML and uses lastQuery as it is when the dialog is built.
      progressDialog.setMessage(Html.fromHtml(activity.getString(R.string.search_for, lastQuery)));
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog also stops an unfinished fetch so its result is not shown.
          if (pendingRequest != null && !pendingRequest.isDone()) {
            pendingRequest.cancel(true);
          }
        }
      });
      return progressDialog;
    }
  }
}
