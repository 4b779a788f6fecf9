/*
 * Turns geofence crossings into tab actions. The geofence item id is used as the merchant id.
 * Entering a fence opens a tab unless one is already open, and leaving closes the open one. The
 * geofence is marked entered or left right away when no action is needed, and otherwise only in
 * the success callback. The open and close error callbacks are empty, so a failed action leaves
 * the geofence's state as it was and logs nothing.
 */
package com.squareup.tab;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.AnalyticsService;
import com.squareup.Application;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.CloseTab;
import com.squareup.cardcase.ui.OpenTab;
import com.squareup.core.location.GeoLogger;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.geofences.GeofenceUpdateHandler;
import com.squareup.core.location.geofences.Geofences;
import com.squareup.location.CoreLocations;
import com.squareup.server.cardcase.Tab;

public class AutoTabLocationHandler {

  private Context appContext;
  private TabMonitors tabMonitors;
  /**
   * Providers delay getting OpenTab and CloseTab until a crossing needs one.
   */
  private Provider<OpenTab> openTabProvider;
  private Provider<CloseTab> closeTabProvider;

  private AnalyticsService analytics;

  @Inject
  public AutoTabLocationHandler(@Application Context context,
      TabMonitors tabMonitors, Provider<OpenTab> openTabProvider, Provider<CloseTab> closeTabProvider,
      AnalyticsService analytics) {
    this.appContext = context;
    this.tabMonitors = tabMonitors;
    this.openTabProvider = openTabProvider;
    this.closeTabProvider = closeTabProvider;
    this.analytics = analytics;
  }

  public void update(Geofences geofences, GeofenceUpdateHandler.GeofenceUpdates updates, Location location) {
    // All entries are handled before any exits in the same update.
    for (GeofenceItem geofence : updates.getEntered()) {
      enteredGeofence(geofences, geofence, location);
    }
    for (GeofenceItem geofence : updates.getExited()) {
      exitedGeofence(geofences, geofence, location);
    }
  }

  private void enteredGeofence(final Geofences geofences, final GeofenceItem geofence, final Location location) {
    GeoLogger.log("Opening autotab at %s", geofence);
    Tab possibleOpenTab = tabMonitors.getOpenTabForMerchant(geofence.getItemId());
    if (possibleOpenTab != null) {
      GeoLogger.log("Tab at %s already opened, just marking it entered.", geofence.getName());
      geofences.enteredGeofence(geofence);
    } else {
      openTabProvider.get().open(geofence.getItemId(), true, new OpenTab.SuccessListener() {
        @Override public void onTabOpened(Tab openedTab) {
          GeoLogger.log("Opened autotab at %s.", geofence.getName());
          analytics.log("evt_autotab_opened", CoreLocations.createAnalyticsParameters(geofence, location));
          // The fence is marked entered only after the server confirms the open, together with the
          // analytics event and the toast.
          geofences.enteredGeofence(geofence);
          // The resource string is a format template, and the geofence name fills its placeholder.
          String opened = String.format(appContext.getString(R.string.tab_opened_at), geofence.getName());
          Toast.makeText(appContext, opened, Toast.LENGTH_LONG).show();
        }
        @Override public void onTabOpenedError(String merchantId) {
        }
      }, appContext);
    }
  }

  private void exitedGeofence(final Geofences geofences, final GeofenceItem geofence, final Location location) {
    GeoLogger.log("Exited geofence: %s", geofence);
    final Tab openTab = tabMonitors.getOpenTabForMerchant(geofence.getItemId());
    if (openTab == null) {
      GeoLogger.log("Tab at %s already closed, just marking it exited.", geofence.getName());
      geofences.leftGeoFence(geofence);
    } else {
      closeTabProvider.get().close(openTab, new CloseTab.SuccessListener() {
        @Override public void onTabClosed(Tab closedTab) {
          // Emptiness is read from the tab captured before closing, not from closedTab.
          boolean isEmpty = !openTab.isRunningWithItems();
          GeoLogger.log("Closed tab at %s with cents %d.", geofence.getName(), openTab.getAmountCents());
          // A tab with no items logs evt_autotab_canceled. One with items logs
          // evt_tab_fence_exited_closed.
          String eventName = isEmpty ? "evt_autotab_canceled" : "evt_tab_fence_exited_closed";
          analytics.log(eventName, CoreLocations.createAnalyticsParameters(geofence, location));
          geofences.leftGeoFence(geofence);
          // The toast appears only for empty tabs, so closing a tab that had items shows nothing.
          if (isEmpty) {
            String closed = String.format(appContext.getString(R.string.tab_closed_at), geofence.getName());
            Toast.makeText(appContext, closed, Toast.LENGTH_LONG).show();
          }
        }
        @Override public void onTabClosingError(Tab attemptedClosedTab) {
        }
      });
    }
  }
}
