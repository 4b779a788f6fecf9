/*
 * Queued task that sends a tip amount for a tab through TabService.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.Amount;
import com.squareup.server.SimpleResponse;
import com.squareup.server.cardcase.TabService;

import retrofit.core.Callback;

public class TabTip implements Task {
  /**
   * Transient and not stored. It must be injected after deserialization before execute.
   */
  @Inject private transient TabService tabService;

  private static final long serialVersionUID = 0L;

  private final String tabId;
  private final Amount tip;

  public TabTip(String tabId, Amount tip) {
    this.tabId = tabId;
    this.tip = tip;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    // The tip is sent as a count of cents with the currency fixed to "USD", whatever the amount
    // object holds.
    tabService.sendTip(tabId, tip.getCents(), "USD", callback);
  }

  @Override public String toString() {
    return "TabTip{"
        + "tabId="
        + tabId
        + ", tip="
        + tip
        + '}';
  }
}
