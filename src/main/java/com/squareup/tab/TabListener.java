package com.squareup.tab;

import com.squareup.server.cardcase.Tab;

/**
 * Interface for notification of tab changes.
 */
public interface TabListener {

  /**
   * Milliseconds; the slowest polling interval a monitor will use, whatever a listener requests.
   */
  long MAXIMUM_FREQUENCY = 60000L;

  /**
   * Gets the requested refresh frequency of the listener.  The smallest value of the frequency is
   * used.
   *
   * @return the frequency to refresh information about this tab.
   */
  long getFrequency();

  /**
   * Call when tab updated.
   *
   * @param tab An updated tab.
   */
  void onTabUpdated(Tab tab);

  /**
   * Call when updates to tab should be discontinued.
   *
   * @param tab A tab which will no longer send updates.
   */
  void onTabForgotten(Tab tab);
}
