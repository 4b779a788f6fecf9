/*
 * Polls the server about once a minute for open tabs and reconciles them with TabMonitors. A
 * server tab with no monitor starts TabMonitorService, and a locally known tab missing from the
 * response gets refreshTab. While paused or logged out, the request is skipped but the next poll
 * is still scheduled. Polls run as syncRunnable on the main thread, and onDestroy cancels the
 * pending one.
 */
package com.squareup.tab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.CardCaseApp;
import com.squareup.logging.SquareLog;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabList;
import com.squareup.server.cardcase.TabService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import retrofit.core.MainThread;

public class OpenTabSyncService extends Service {

  /**
   * One minute, in milliseconds (60,000).
   */
  private static final long REFRESH_DELAY = 1 * 60 * 1000;

  @Inject private TabMonitors tabMonitors;
  @Inject private Authenticator authenticator;
  @Inject private TabService tabService;
  @Inject private MainThread mainThread;

  /**
   * Static, so the flag is shared by every instance. While set, polls skip the request and
   * arriving responses skip reconciliation.
   */
  public static boolean paused = false;

  @Override public void onCreate() {
    super.onCreate();
    CardCaseApp app = (CardCaseApp) getApplicationContext();
    app.inject(this);
    syncTabs();
  }

  @Override public void onDestroy() {
    SquareLog.debug("OpenTabSyncService - onDestroy()");
    // Cancelling removes the pending poll, and the destroyed flag keeps a response that arrives
    // later from scheduling another.
    mainThread.cancel(syncRunnable);
    destroyed = true;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private final Runnable syncRunnable = new Runnable() {

    @Override public void run() {
      syncTabs();
    }
  };

  private boolean destroyed;

  private void syncTabs() {
    if (paused || !authenticator.isLoggedIn()) {
      mainThread.executeDelayed(syncRunnable, REFRESH_DELAY);
      return;
    }

    // Scheduled up front so a request that fails still leads to another poll.
    mainThread.executeDelayed(syncRunnable, REFRESH_DELAY);
    tabService.retrieveOpenTabs(new ErrorLoggingCallback<TabList>("Syncing tabs") {
      @Override public void call(TabList tabList) {
        if (!paused) {
          // Known tabs are keyed by id, and each tab the server reports is removed, leaving only
          // the tabs the server no longer lists as open.
          Map<String, Tab> knownOpenTabs = convertToMap(tabMonitors.getOpenTabs());
          for (Tab tab : tabList.getTabs()) {
            knownOpenTabs.remove(tab.getId());
            // The hasTab check keeps a second monitor from starting for a tab already watched.
            if (!tabMonitors.hasTab(tab.getId())) {
              SquareLog.info("Found a tab for %s that we aren't yet monitoring.",
                  tab.getMerchant().getName());
              TabMonitorService.start(OpenTabSyncService.this, tab);
            }
          }

          for (Tab closedTab : knownOpenTabs.values()) {
            tabMonitors.refreshTab(closedTab);
          }
        }

        // On success, restarts the wait for the next poll from now, even when paused.
        if (!destroyed) {
          // Cancel then reschedule, so only one poll stays pending and it runs a full minute after
          // this response.
          mainThread.cancel(syncRunnable);
          mainThread.executeDelayed(syncRunnable, REFRESH_DELAY);
        }
      }

      private Map<String,Tab> convertToMap(Collection<Tab> tabs) {
        Map<String,Tab> results = new HashMap<>();
        for (Tab tab : tabs) {
          results.put(tab.getId(), tab);
        }
        return results;
      }
    });
  }
}
