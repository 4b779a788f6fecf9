/*
 * Sends one close request per tab through the injected TabService and notifies the optional
 * listener once, after every request's after hook has run. Each request wraps its own
 * error-logging callback, and its after hook decrements a counter shared by the whole batch.
 */
package com.squareup.cardcase.ui;

import com.google.inject.Inject;
import com.squareup.AfterCallback;
import com.squareup.CompletionListener;
import com.squareup.ErrorLoggingCallback;
import com.squareup.server.cardcase.CloseTabResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;

import java.util.Collection;

public class CloseTabs {
  @Inject TabService tabService;

  public void closeTabs(Collection<Tab> tabs, final CompletionListener callback) {
    int cancelCount = tabs.size();
    // With no tabs no after hook would ever run, so the listener is called here directly.
    if (cancelCount == 0) {
      if (callback != null) {
        callback.onCompleted();
      }
    } else {
      final CancelCounter counter = new CancelCounter(cancelCount, callback);
      for (Tab tab : tabs) {
        ErrorLoggingCallback<CloseTabResponse> errorLoggingCallback =
            new ErrorLoggingCallback<>("Cancel tabs");
        tabService.closeTab(tab.getId(), new AfterCallback<CloseTabResponse>(errorLoggingCallback) {
          @Override
          public void after() {
            counter.countDown();
          }
        });
      }
    }
  }

  private static class CancelCounter {
    private int count;
    private final CompletionListener callback;

    public CancelCounter(int count, CompletionListener callback) {
      this.count = count;
      this.callback = callback;
    }

    public void countDown() {
      count--;
      // Fires only on the call that lands exactly on zero: with three tabs, the third countDown
      // notifies the listener.
      if (count == 0 && callback != null) {
        callback.onCompleted();
      }
    }
  }
}
