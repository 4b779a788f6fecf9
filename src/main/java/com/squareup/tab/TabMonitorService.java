package com.squareup.tab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.CompletionListener;
import com.squareup.SquareApplication;
import com.squareup.cardcase.geofences.GeofenceSyncListener;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.util.Strings;

import java.io.Serializable;
import java.util.List;

/**
 * Monitors the status of Tabs. Once the user has added a tab to be monitored, this service will
 * display a persistent notification in the system notification bar allowing the user to revoke a
 * tab's monitoring status. Once all monitored tabs are forgotten, this service will stop itself
 * and the persistent notification will be removed.
 */
public class TabMonitorService extends Service implements TabListener, Authenticator.Listener {

  public static final String ACTION_OPEN_TAB = "com.squareup.cardcase.action.OPEN_TAB";
  public static final String ACTION_FORGET_TAB = "com.squareup.cardcase.action.FORGET_TAB";

  public static final String EXTRA_TAB = "com.squareup.cardcase.tab.TAB";

  @Inject private GeofenceSyncListener geofenceSyncListener;
  @Inject private Authenticator authenticator;
  @Inject TabNotifications tabNotifications;
  @Inject private TabMonitors tabMonitors;

  private TabMonitorServiceBinder tabMonitorServiceBinder;
  private PersistedTabs persistedTabs;

  @Override public void onCreate() {
    ((SquareApplication) getApplication()).inject(this);

    if (!authenticator.isLoggedIn()) {
      // No user means nothing to monitor; binder and persistedTabs stay null in this case.
      stopSelf();
    } else {
      // Listen for logout so that all monitored tabs are canceled when the user logs out.
      authenticator.addListener(this);
      tabMonitorServiceBinder = new TabMonitorServiceBinder(tabMonitors, this);

      tabMonitors.addListener(this);

      // Persisted tabs are kept per user, so each user restores only their own tabs.
      persistedTabs = PersistedTabs.forUser(authenticator.getUser());
      restoreTabs();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (authenticator.isLoggedIn() && intent != null) {
      Serializable s = intent.getSerializableExtra(EXTRA_TAB);
      if (!(s instanceof Tab)) {
        SquareLog.error("Attempted to start TabMonitorService with no tab. Ignoring. " + s);
      } else {
        Tab tab = (Tab) s;
        String action = intent.getAction();
        if (Strings.isBlank(action)) {
          SquareLog.error("Attempted to start TabMonitorService with no action. Ignoring.");
        } else if (action.startsWith(ACTION_OPEN_TAB)) {
          monitorTab(tab);
        } else if (action.startsWith(ACTION_FORGET_TAB)) {
          forgetTab(tab);
        } else {
          SquareLog.error("Unknown action %s", action);
        }
      }
    } else {
      SquareLog.warning(
          "Attempted to start TabMonitorService with no user or intent. Ignoring."
      );
    }
    // Sticky restart passes a null intent, which falls to the warning branch; onCreate has already
    // restored the tabs.
    return Service.START_STICKY;
  }

  protected void restoreTabs() {
    // Pause the open tab sync while persisted tabs are being restored.
    OpenTabSyncService.paused = true;
    List<Tab> tabs = persistedTabs.readSynchronous();
    if (tabs != null && !tabs.isEmpty()) {
      for (Tab t : tabs) {
        tabMonitors.addTab(t);
      }
    }
    OpenTabSyncService.paused = false;
  }

  @Override public IBinder onBind(Intent intent) {
    return tabMonitorServiceBinder;
  }

  @Override public void onDestroy() {
    SquareLog.debug("TabMonitorService - onDestroy()");
    authenticator.removeListener(this);
    tabMonitors.removeListener(this);
    super.onDestroy();
  }

  @Override public long getFrequency() {
    // Long.MAX_VALUE means this listener never shortens any tab's polling interval.
    return Long.MAX_VALUE;
  }

  @Override public void onTabUpdated(Tab tab) {
    updateNotifications();
    // Every update rewrites the whole monitored list so a restart restores the current state.
    persistedTabs.saveSynchronous(tabMonitors.getTabs());
  }

  @Override public void onTabForgotten(Tab tab) {
    onTabUpdated(tab);
  }

  @Override public void afterLogin(User user) { }

  @Override public void afterLogout() {
    // stop all foreground work to make the TabMonitorService
    // trivially killable.
    stopForeground(true);
    // Notifications and storage are updated only in the completion callback, after the open tabs
    // have been closed.
    tabMonitors.cancelAll(new CompletionListener() {
      @Override public void onCompleted() {
        SquareLog.info("Canceled all tabs for user!");
        updateNotifications();
        persistedTabs.saveSynchronous(tabMonitors.getTabs());
      }
    });
  }

  @Override public void afterRefresh(User user) { }

  void monitorTab(Tab tab) {
    if (!tabMonitors.addTab(tab)) {
      // A new tab notifies this service through its listener chain; only an already monitored tab
      // needs an explicit notification update.
      updateNotifications();
    }
    persistedTabs.saveSynchronous(tabMonitors.getTabs());
  }

  void forgetTab(Tab tab) {
    tabMonitors.forgetTab(tab);
    persistedTabs.saveSynchronous(tabMonitors.getTabs());
    // Only the one-shot notification of a tab that is no longer open is removed.
    if (!tab.isOpen()) {
      tabNotifications.removeOneShotNotification(tab);
    }
    updateNotifications();
  }

  private void updateNotifications() {
    if (tabMonitors.getTabs().isEmpty()) {
      // With no monitored tabs left the service stops itself, and the persistent notification is
      // removed.
      stopSelf();
      stopForeground(true);
    } else {
      // First, update the list of geofenced tabs.
      List<Tab> openTabs = tabMonitors.getOpenTabs();
      geofenceSyncListener.openTabsChanged(openTabs);

      tabNotifications.updateForegroundNotifications(this, openTabs);
      tabNotifications.updateOneshotNotifications(this, tabMonitors.getTabs());
    }
  }

  public static void start(Context context, Tab tab) {
    Intent intent = new Intent(context, TabMonitorService.class);
    intent.setAction(TabMonitorService.ACTION_OPEN_TAB);
    intent.putExtra(TabMonitorService.EXTRA_TAB, tab);
    context.startService(intent);
  }

  public static void forgetMonitoring(Context context, Tab tab) {
    context.startService(getForgetMonitoringIntent(context, tab));
  }

  /**
   * Returns the Intent that will, if sent to startService, forgetMonitoring the provided tab.
   *
   * This can be publicized to users via a PendingIntent.
   */
  public static Intent getForgetMonitoringIntent(Context context, Tab tab) {
    Intent intent = new Intent(context, TabMonitorService.class);
    // The tab id in the action gives each tab a distinct Intent, so PendingIntents for different
    // tabs do not replace each other.
    intent.setAction(TabMonitorService.ACTION_FORGET_TAB + ":" + tab.getId());
    intent.putExtra(TabMonitorService.EXTRA_TAB, tab);
    return intent;
  }
}
