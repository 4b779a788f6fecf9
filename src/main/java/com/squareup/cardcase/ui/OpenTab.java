/*
 * Opens a tab at a merchant in two server steps: openTab, then, on success, tabStatus for the
 * returned tab id, which starts TabMonitorService with that tab and then notifies the listener. If
 * tabs are disabled, a manual open asks the user to enable them and an automatic open does
 * nothing. Failures in either step call the logging superclass and report onTabOpenedError, except
 * for a client error on openTab. There, an automatic open removes the merchant's geofence and logs
 * an analytics event without notifying the listener, while a manual open notifies the listener
 * without calling the superclass.
 */
package com.squareup.cardcase.ui;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.geofences.Geofences;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;
import com.squareup.location.CoreLocations;
import com.squareup.logging.SquareLog;
import com.squareup.server.cardcase.OpenTabResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.tab.TabMonitorService;

/**
 * Helper class to manage opening tabs.
 */
public class OpenTab {
  /**
   * Receives either the opened tab or the id of the merchant whose tab failed; every path treats
   * it as optional.
   */
  public interface SuccessListener {
    void onTabOpened(Tab tab);

    void onTabOpenedError(String merchantId);
  }

  @Inject private AnalyticsService analytics;
  @Inject private GeofenceLocationMonitor locationMonitor;
  @Inject private Geofences geofences;
  @Inject private TabService tabService;
  @Inject private TabsCapability payUserStatus;

  public void open(final String merchantId, final boolean autoTab, final SuccessListener successListener, final Context context) {
    if (!payUserStatus.areTabsEnabled()) {
      // If this is automatically opening a tab for the user, do nothing.
      // Otherwise, ask the user to enable tabs
      if (!autoTab) {
        payUserStatus.enableTabs(context, TabsCapability.EnableTabsStyle.onOpenTab);
      }

    } else {
      // Only automatic opens with an enabled geofence that can actually be found are logged; the
      // open continues either way.
      if (autoTab && geofences.isEnabled(merchantId)) {
        GeofenceItem geofenceItem = geofences.getGeofence(merchantId);
        if (geofenceItem != null) {
          analytics.log("evt_autotab_manually_opened",
              CoreLocations.createAnalyticsWithLocationManagerSettings(locationMonitor, geofenceItem));
        }
      }

      tabService.openTab(merchantId, autoTab, new ErrorLoggingCallback<OpenTabResponse>("Opening Tab") {
        @Override public void call(OpenTabResponse response) {
          // Second request using the tab id from the first response to fetch the full tab.
          tabService.tabStatus(response.getTabId(), new ErrorLoggingCallback<Tab>("Tab Status") {
            @Override public void call(Tab response) {
              // Monitoring starts before the listener hears of the tab.
              TabMonitorService.start(context, response);
              // A null listener is allowed here and on every error path.
              if (successListener != null) {
                successListener.onTabOpened(response);
              }
            }

            // Failures of this status lookup report the same merchant error as the openTab
            // failures, even though openTab itself succeeded.
            @Override public void sessionExpired() {
              super.sessionExpired();
              SquareLog.warning("Unable to open tab: session expired");
              if (successListener != null) {
                successListener.onTabOpenedError(merchantId);
              }
            }

            @Override public void networkError() {
              super.networkError();
              SquareLog.warning("Unable to open tab: network error");
              if (successListener != null) {
                successListener.onTabOpenedError(merchantId);
              }
            }

            // Unlike openTab's own client-error handler, this one notifies the listener whether or
            // not the open was automatic.
            @Override public void clientError(Tab response, int status) {
              super.clientError(response, status);
              if (successListener != null) {
                successListener.onTabOpenedError(merchantId);
              }
            }

            @Override public void serverError(String message, int status) {
              super.serverError(message, status);
              if (successListener != null) {
                successListener.onTabOpenedError(merchantId);
              }
            }

            @Override public void unexpectedError(Throwable throwable) {
              super.unexpectedError(throwable);
              if (successListener != null) {
                successListener.onTabOpenedError(merchantId);
              }
            }
          });
        }

        @Override public void clientError(OpenTabResponse response, int statusCode) {
          // Automatic open: the error is logged, the geofence is dropped so it will not trigger
          // again, and the listener is not told. Manual open: only the listener is told.
          if (autoTab ) {
            super.clientError(response, statusCode);
            geofences.removeGeofence(merchantId);
            analytics.log("evt_autotab_remove_unknown", "merchantId", merchantId);
          } else if (successListener != null) {
            successListener.onTabOpenedError(merchantId);
          }
        }

        // The remaining openTab failures log through the superclass and then report the error to a
        // non-null listener.
        @Override public void sessionExpired() {
          super.sessionExpired();
          SquareLog.warning("Unable to open tab: session expired");
          if (successListener != null) {
            successListener.onTabOpenedError(merchantId);
          }
        }

        @Override public void networkError() {
          super.networkError();
          SquareLog.warning("Unable to open tab: network error");
          if (successListener != null) {
            successListener.onTabOpenedError(merchantId);
          }
        }

        @Override public void serverError(String message, int statusCode) {
          super.serverError(message, statusCode);
          if (successListener != null) {
            successListener.onTabOpenedError(merchantId);
          }
        }

        @Override public void unexpectedError(Throwable throwable) {
          super.unexpectedError(throwable);
          if (successListener != null) {
            successListener.onTabOpenedError(merchantId);
          }
        }
      });
    }
  }
}
