/*
 * Hands out an AnalyticsService from a statically injected Provider, calling get() on every
 * request and ignoring the Context argument; the field stays null until static injection has run.
 */
package com.squareup;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class AnalyticsHolder {

  @Inject static Provider<AnalyticsService> analyticsProvider;

  public static AnalyticsService getAnalytics() {
    return analyticsProvider.get();
  }

  @Deprecated public static AnalyticsService getAnalytics(Context context) {
    return analyticsProvider.get();
  }
}
