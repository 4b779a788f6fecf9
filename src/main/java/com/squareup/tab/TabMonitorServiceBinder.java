/*
 * Lets clients bound to the service reach the shared tab registry: each method forwards to the
 * TabMonitors instance given at construction, passing a tab's or merchant's id where the registry
 * looks entries up by id.
 */
package com.squareup.tab;

import android.os.Binder;

import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;

import java.util.List;

public class TabMonitorServiceBinder extends Binder {
  private final TabMonitors tabs;
  private final TabMonitorService tabMonitorService;

  public TabMonitorServiceBinder(TabMonitors tabs, TabMonitorService tabMonitorService) {
    this.tabs = tabs;
    this.tabMonitorService = tabMonitorService;
  }

  public void addListener(TabListener listener) {
    tabs.addListener(listener);
  }

  public void removeListener(TabListener listener) {
    tabs.removeListener(listener);
  }

  public boolean hasListener(TabListener listener) {
    return tabs.hasListener(listener);
  }

  /**
   * Checks the listener set of that one tab's monitor, not the registry-wide set checked by the
   * other overload; it is false when the tab is not monitored.
   */
  public boolean hasListener(Tab tab, TabListener listener) {
    return tabs.hasListener(tab.getId(), listener);
  }

  /**
   * Starts monitoring the tab if it is not yet monitored, and the listener is called at once with
   * the cached tab.
   */
  public void addListener(Tab tab, TabListener listener) {
    tabs.addListener(tab, listener);
  }

  public void removeListener(Tab tab, TabListener listener) {
    tabs.removeListener(tab.getId(), listener);
  }

  public void forceRefreshTab(Tab tab) {
    tabs.forceRefresh(tab);
  }

  public void refreshTab(Tab tab) {
    tabs.refreshTab(tab);
  }

  public Tab getTab(String tabId) {
    return tabs.getTab(tabId);
  }

  public List<Tab> getTabs() {
    return tabs.getTabs();
  }

  public List<Tab> getOpenTabs() {
    return tabs.getOpenTabs();
  }

  /**
   * The merchant must be non-null, since its id is read here.
   */
  public Tab getOpenTabForMerchant(User merchant) {
    return tabs.getOpenTabForMerchant(merchant.getId());
  }

  public Tab getOpenTabForMerchantId(String merchantId) {
    return tabs.getOpenTabForMerchant(merchantId);
  }
}
