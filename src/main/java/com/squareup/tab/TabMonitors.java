/*
 * Keeps one TabMonitor per tab id and relays the monitors' events to registry-wide listeners.
 * addTab stores a new monitor and registers this object on it, so each update flows from the
 * monitor through onTabUpdated here to every registry listener. forgetTab removes the entry and
 * stops the monitor; a PollingTabMonitor's stop calls onTabForgotten on this object, which calls
 * forgetTab again, finds no entry, and then relays the event.
 */
package com.squareup.tab;

import com.google.inject.Inject;
import com.squareup.CompletionListener;
import com.squareup.cardcase.ui.CloseTabs;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Singleton;

import retrofit.core.MainThread;

@Singleton
public class TabMonitors implements TabListener {

  private final MainThread mainThread;
  private final TabService tabService;
  private final CloseTabs closeTabs;
  private final Map<String, TabMonitor> tabMonitors;
  private final CopyOnWriteArraySet<TabListener> tabListeners;

  @Inject
  public TabMonitors(MainThread mainThread, TabService tabService, CloseTabs closeTabs) {
    this.mainThread = mainThread;
    this.tabService = tabService;
    this.closeTabs = closeTabs;

    this.tabMonitors = new HashMap<String, TabMonitor>();
    this.tabListeners = new CopyOnWriteArraySet<TabListener>();
  }

  /**
   * TabMonitors requests no refresh frequency of its own.
   *
   * @return Effectively never.
   */
  @Override public long getFrequency() {
    // Long.MAX_VALUE never lowers the minimum a PollingTabMonitor takes over its listeners, which
    // is capped at MAXIMUM_FREQUENCY; with listeners at 60000 and MAX_VALUE, polling stays at
    // 60000.
    return Long.MAX_VALUE;
  }

  @Override public void onTabUpdated(Tab tab) {
    SquareLog.debug("TabMonitors - tabUpdated " + tab);
    // A canceled tab is forgotten before the relay, so registry listeners get onTabForgotten
    // through the monitor's stop first, then onTabUpdated for a tab no longer in getTabs().
    if (tab.isCanceled()) {
      forgetTab(tab);
    }
    for (TabListener listener : tabListeners) {
      listener.onTabUpdated(tab);
    }
  }

  @Override public void onTabForgotten(Tab tab) {
    // When the stop came from forgetTab the entry is already gone, so this returns false and only
    // the relay does work.
    forgetTab(tab);
    for (TabListener listener : tabListeners) {
      listener.onTabForgotten(tab);
    }
  }

  /**
   * Find the tab from the provided id.
   *
   * @return A tab or null
   */
  Tab getTab(String id) {
    TabMonitor tabMonitor = tabMonitors.get(id);
    return tabMonitor != null ? tabMonitor.getTab() : null;
  }

  /**
   * Find the tab monitor for tab.
   *
   * @return A TabMonitor or null
   */
  TabMonitor getTabMonitor(Tab tab) {
    return tabMonitors.get(tab.getId());
  }

  /**
   * Get monitored tabs.
   *
   * @return A list of tabs.
   */
  List<Tab> getTabs() {
    // A new list, so callers may change it freely; its order follows the HashMap and is
    // unspecified.
    List<Tab> tabs = new ArrayList<Tab>(tabMonitors.size());
    for (TabMonitor tabMonitor : tabMonitors.values()) {
      tabs.add(tabMonitor.getTab());
    }
    return tabs;
  }

  public void addListener(TabListener listener) {
    tabListeners.add(listener);
  }

  /**
   * Ensure that a tab updater is registered and add a listener for that tab's updates.  Note that
   * listener will be notified immediately with the information that is currently cached locally.
   */
  void addListener(Tab tab, TabListener listener) {
    TabMonitor tabMonitor = getTabMonitor(tab);
    if (tabMonitor == null) {
      // Building the monitor in addTab already processes the tab, so the listener added below
      // receives the cached tab right away.
      boolean added = addTab(tab);
      TabMonitor monitor = getTabMonitor(tab);

      if (added && monitor != null) {
        monitor.addListener(listener);
      } else {
        SquareLog.error("addListener fail tab " + tab + " monitor " + monitor + " added " + added);
      }
    } else {
      tabMonitor.addListener(listener);
    }
  }

  public void removeListener(TabListener listener) {
    tabListeners.remove(listener);
  }

  void removeListener(String tabId, TabListener listener) {
    TabMonitor tabMonitor = tabMonitors.get(tabId);
    if (tabMonitor != null) {
      tabMonitor.removeListener(listener);
    }
  }

  boolean hasListener(TabListener listener) {
    return tabListeners.contains(listener);
  }

  boolean hasListener(String tabId, TabListener listener) {
    TabMonitor tabMonitor = tabMonitors.get(tabId);
    return tabMonitor != null && tabMonitor.isListener(listener);
  }

  boolean hasTab(String id) {
    return tabMonitors.containsKey(id);
  }

  public Tab getOpenTabForMerchant(String merchantId) {
    for (TabMonitor monitor : tabMonitors.values()) {
      Tab tab = monitor.getTab();
      // If several open tabs share the merchant, which one is returned depends on map order.
      if (sameMerchantId(tab.getMerchant(), merchantId) && tab.isOpen()) {
        return tab;
      }
    }
    return null;
  }

  /**
   * Open tabs are pulled out first so they can be handed to closeTabs; forgetting each tab stops
   * its monitor and relays onTabForgotten to registry listeners, and the listener is passed on to
   * closeTabs.
   */
  void cancelAll(CompletionListener listener) {
    // Forget all tabs that are still open
    List<Tab> openTabs = removeOpenTabs();
    // Forget the remaining tabs
    List<Tab> tabs = getTabs();
    for (Tab tab : tabs) {
      forgetTab(tab);
    }
    tabMonitors.clear();
    closeTabs.closeTabs(openTabs, listener);
  }

  /**
   * A duplicate id returns false without building a monitor, since a PollingTabMonitor's
   * constructor may already schedule polling.
   */
  boolean addTab(Tab tab) {
    return tabMonitors.containsKey(tab.getId()) ? false :
        addTab(tab, new PollingTabMonitor(tab, tabService, mainThread));
  }

  boolean addTab(Tab tab, TabMonitor tabMonitor) {
    boolean added = false;
    if (!tabMonitors.containsKey(tab.getId())) {
      // The entry is stored before the listener is added because that call reports the tab at
      // once, and a canceled tab must already be in the map for forgetTab to remove and stop it.
      tabMonitors.put(tab.getId(), tabMonitor);
      // Listen to the new monitor so that tab updates are passed on to our listeners.
      tabMonitor.addListener(this);
      SquareLog.debug("Monitoring new tab %s", tab);
      added = true;
    }
    return added;
  }

  boolean forgetTab(Tab tab) {
    boolean removed = false;
    // A null tab or an unknown id leaves the map unchanged and returns false.
    if (tab != null && tabMonitors.containsKey(tab.getId())) {
      TabMonitor tabMonitor = tabMonitors.remove(tab.getId());
      tabMonitor.stop();
      removed = true;
    }
    return removed;
  }

  /**
   * Tabs with no monitor are ignored here and in refreshTab.
   */
  void forceRefresh(Tab tab) {
    TabMonitor tabMonitor = getTabMonitor(tab);
    if (tabMonitor != null) {
      tabMonitor.forceRefresh();
    }
  }

  void refreshTab(Tab tab) {
    TabMonitor tabMonitor = getTabMonitor(tab);
    if (tabMonitor != null) {
      tabMonitor.refresh();
    }
  }

  /**
   * Forget all open tabs.
   *
   * @return A list of open tabs.
   */
  List<Tab> removeOpenTabs() {
    List<Tab> tabs = getOpenTabs();
    // Iterates a separate list, so removing map entries while looping is allowed.
    for (Tab tab : tabs) {
      forgetTab(tab);
    }
    return tabs;
  }

  public List<Tab> getOpenTabs() {
    List<Tab> openTabs = new ArrayList<Tab>();
    for (TabMonitor tabMonitor : tabMonitors.values()) {
      Tab tab = tabMonitor.getTab();
      if (tab.isOpen()) {
        openTabs.add(tab);
      }
    }
    return openTabs;
  }

  /**
   * A null merchant never matches.
   */
  private static boolean sameMerchantId(User merchant, String userId) {
    return merchant != null && Objects.equal(merchant.getId(), userId);
  }
}
