/*
 * Reports each Retrofit server call to analytics as its relative path, elapsed time and status
 * code. The report is posted onto the main thread, and the method and base URL are dropped.
 */
package com.squareup;

import com.google.inject.Inject;

import retrofit.core.MainThread;
import retrofit.http.HttpProfiler;

/** Reports Retrofit server call results to analytics. */
public class AnalyticsHttpProfiler implements HttpProfiler {
  @Inject private AnalyticsService analytics;
  @Inject private MainThread mainThread;

  @Override
  public void called(final Method ignored, String baseUrl, final String relativePath,
      final long elapsedTime, final int statusCode) {
    mainThread.execute(new Runnable() {
      @Override public void run() {
        analytics.serverCalled(relativePath, elapsedTime, statusCode);
      }
    });
  }
}
