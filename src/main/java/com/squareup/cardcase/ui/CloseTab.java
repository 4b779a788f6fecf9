/*
 * Asks TabService to close a tab and reports success or failure to a SuccessListener from the
 * service callback.
 */
package com.squareup.cardcase.ui;

import android.content.Context;

import com.google.inject.Inject;
import com.squareup.Application;
import com.squareup.ErrorLoggingCallback;
import com.squareup.server.cardcase.CloseTabResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.tab.TabMonitorService;

public class CloseTab {
  public interface SuccessListener {
    void onTabClosed(Tab tab);
    void onTabClosingError(Tab tab);
  }

  @Inject @Application private Context context;
  @Inject private TabService tabService;

  /**
   * Each error override calls super first, so ErrorLoggingCallback's own handling still runs
   * before the listener is told.
   */
  public void close(final Tab tab, final SuccessListener listener) {
    tabService.closeTab(tab.getId(), new ErrorLoggingCallback<CloseTabResponse>("Closing Tab") {
      @Override
      public void call(CloseTabResponse response) {
        // Tests the tab passed in, not the response: monitoring is forgotten only when that tab
        // had no running items.
        if (!tab.isRunningWithItems()) {
          TabMonitorService.forgetMonitoring(context, tab);
        }

        // Success and client errors pass the server's returned tab, while server and unexpected
        // errors, like network errors and expired sessions, have no response and pass the original
        // tab.
        listener.onTabClosed(response);
      }

      @Override
      public void clientError(CloseTabResponse response, int statusCode) {
        super.clientError(response, statusCode);
        // A client error still carries a response, which is passed in place of the original tab.
        listener.onTabClosingError(response);
      }

      @Override
      public void sessionExpired() {
        super.sessionExpired();
        listener.onTabClosingError(tab);
      }

      @Override
      public void networkError() {
        super.networkError();
        listener.onTabClosingError(tab);
      }

      @Override
      public void serverError(String url, int statusCode) {
        super.serverError(url, statusCode);
        listener.onTabClosingError(tab);
      }

      @Override
      public void unexpectedError(Throwable cause) {
        super.unexpectedError(cause);
        listener.onTabClosingError(tab);
      }
    });
  }
}
