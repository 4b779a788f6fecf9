package com.squareup.tab;

import com.squareup.server.cardcase.Tab;

/**
 * Interface for monitoring status of a Tab.
 */
public interface TabMonitor {

  Tab getTab();

  void addListener(TabListener listener);

  void removeListener(TabListener listener);

  boolean isListener(TabListener listener);

  void forceRefresh();

  /**
   * Unlike forceRefresh, does nothing when the tab no longer qualifies for polling.
   */
  void refresh();

  /**
   * After stop the monitor never polls again and its listeners are dropped.
   */
  void stop();
}
