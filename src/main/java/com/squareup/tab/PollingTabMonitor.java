package com.squareup.tab;

import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.user.Users;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import retrofit.core.Callback;
import retrofit.core.MainThread;

/**
 * Monitors the status of a tab by polling.
 * <p/>
 * {@link com.squareup.tab.TabListener} instances are notified when status changes. {@link
 * TabListener#onTabUpdated(com.squareup.server.cardcase.Tab)} will be called with the existing tab
 * immediately upon being registered.  This instance will call cancel down the pipeline upon call to
 * {@link #stop()}.  It is the responsibility of the caller to ensure that this method is called at
 * the appropriate time.
 */
public class PollingTabMonitor implements TabMonitor {
  /**
   * Lowest polling interval, in milliseconds, requested by any registered listener; with no
   * listeners it stays at MAXIMUM_FREQUENCY.
   */
  long frequency = TabListener.MAXIMUM_FREQUENCY;
  private final TabService tabService;
  private final MainThread mainThread;
  private final TabRunner tabRunner;
  private final User customer;
  private final Set<TabListener> listeners = new CopyOnWriteArraySet<TabListener>();
  /**
   * One callback is shared by every request, so every response goes through processTab or
   * reschedules.
   */
  private final Callback<Tab> callback = new TabCallback();
  private Tab tab;
  private boolean stopRequested;

  public PollingTabMonitor(Tab tab, TabService tabService, MainThread mainThread) {
    this.tabService = tabService;
    this.mainThread = mainThread;
    this.tab = tab;
    // The customer is captured once here; polling continues only while later versions of the tab
    // keep the same customer.
    this.customer = tab.getCustomer();
    this.tabRunner = new TabRunner();
    this.stopRequested = false;
    // Fires no listener callback, since no listener can be registered yet, but it starts the first
    // delayed poll when the tab qualifies.
    processTab(tab);
  }

  /**
   * Returns the current tab.
   */
  @Override public Tab getTab() {
    return tab;
  }

  /**
   * Cancel the runner and notify tab listeners of the stop.
   */
  @Override public void stop() {
    // Set before cancelling, so a runner or callback already in flight sees the flag and schedules
    // nothing new.
    stopRequested = true;
    mainThread.cancel(tabRunner);
    for (TabListener listener : listeners) {
      listener.onTabForgotten(tab);
    }
    // Once cleared, later updates reach nobody unless listeners register again.
    listeners.clear();
  }

  /**
   * Register a {@link TabListener}.
   * <p/>
   * The listener is informed of the current state of the Tab being monitored and, if it is new,
   * of any future changes.
   *
   * @param listener a {@link TabListener}.
   */
  @Override public void addListener(TabListener listener) {
    // The current tab is delivered before the duplicate check, so a listener added twice is told
    // twice.
    listener.onTabUpdated(tab);
    if (listeners.add(listener)) {
      determineSmallestFrequency();
      // Reschedules only when the new minimum is shorter than the pending delay; a longer one
      // waits for the next scheduleUpdate.
      if (tabRunner.frequency > frequency) {
        mainThread.cancel(tabRunner);
        scheduleUpdate();
      }
    }
  }

  /**
   * Unregister a {@link TabListener}.
   *
   * @param listener A listener that should stop being informed of the state of the tab being
   *                 monitored.
   */
  @Override public void removeListener(TabListener listener) {
    listeners.remove(listener);
    // Lowers no pending delay; a larger minimum takes effect at the next scheduled poll.
    determineSmallestFrequency();
  }

  /**
   * Determine if a listener has registered to get tab updates.
   *
   * @param listener The listener that we wish to examine
   * @return whether or not the listener has registered for updates about this tab
   */
  @Override public boolean isListener(TabListener listener) {
    return listeners.contains(listener);
  }

  /**
   * Execute the tab monitor now and cancel any pending requests.
   */
  @Override public void forceRefresh() {
    mainThread.cancel(tabRunner);
    mainThread.execute(tabRunner);
  }

  /**
   * Recompute the polling frequency and, if the tab should refresh, cancel any pending request
   * and refresh now.
   */
  @Override public void refresh() {
    determineSmallestFrequency();
    if (shouldTabRefresh()) {
      forceRefresh();
    }
  }

  long getRefreshFrequency() {
    return frequency;
  }

  void processTab(Tab newTab) {
    // Listeners hear only of real changes, but the next poll is scheduled whatever the result.
    if (tabDifferent(newTab)) {
      tab = newTab;
      fireTabUpdated(tab);
    }
    scheduleUpdate();
  }

  private void fireTabUpdated(Tab tab) {
    for (TabListener listener : listeners) {
      listener.onTabUpdated(tab);
    }
  }

  private void determineSmallestFrequency() {
    long freq = TabListener.MAXIMUM_FREQUENCY;
    for (TabListener listener : listeners) {
      long f = listener.getFrequency();
      // A listener asking for more than MAXIMUM_FREQUENCY cannot stretch polling past 60000 ms.
      freq = Math.min(freq, f);
    }
    frequency = freq;
  }

  private boolean tabDifferent(Tab newTab) {
    // A null new tab counts as a change only if the current tab is non-null and isDifferent says
    // so.
    return tab == null ? newTab != null : tab.isDifferent(newTab);
  }

  private void scheduleUpdate() {
    if (shouldTabRefresh()) {
      SquareLog.debug("Scheduling refresh of tab id %s with %d frequency.", tab.getId(), frequency);
      // Records the delay actually scheduled so addListener can tell whether a shorter interval
      // needs a reschedule.
      tabRunner.frequency = frequency;
      mainThread.executeDelayed(tabRunner, tabRunner.frequency);
    }
  }


  /**
   * Determine whether or not the tab should be refreshed. Determined by input tab's customer being
   * same as internal and tab having future updates. Also looks to make sure this refresh wasn't
   * stopped.
   *
   * @return if the tab should refresh.
   */
  private boolean shouldTabRefresh() {
    return tab != null
        && tab.hasFutureUpdates()
        && userMatches(customer, tab.getCustomer())
        && !stopRequested;
  }

  /**
   * Whether the logged in user and the tab's customer match.
   */
  protected static boolean userMatches(User loggedIn, User customer) {
    // A null logged-in user never matches, so polling stops.
    return loggedIn != null && Users.isSameById(loggedIn, customer);
  }

  private class TabRunner implements Runnable {
    long frequency;

    @Override public void run() {
      SquareLog.debug("Executing tabRunner!");
      if (shouldTabRefresh()) {
        // Only the tab id is sent; the result comes back through the shared callback.
        tabService.tabStatus(tab.getId(), callback);
      } else {
        SquareLog.debug("Tab shouldn't refresh.  " + tab + " for customer " + customer
            + " stopRequested? " + stopRequested);
      }
    }
  }

  private class TabCallback implements Callback<Tab> {
    @Override public void call(Tab updated) {
      processTab(updated);
    }

    @Override public void sessionExpired() {
      //noop
    }

    @Override public void networkError() {
      scheduleUpdate();
    }

    @Override public void clientError(Tab response, int status) {
      scheduleUpdate();
    }

    @Override public void serverError(String message, int status) {
      scheduleUpdate();
    }

    @Override public void unexpectedError(Throwable o) {
      scheduleUpdate();
    }
  }
}
