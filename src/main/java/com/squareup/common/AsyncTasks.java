package com.squareup.common;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTasks {
  /**
   * Executes the task on {@link AsyncTask#THREAD_POOL_EXECUTOR} on API 11 and newer,
   * and with {@link AsyncTask#execute} on older devices. Requires API 4 or newer.
   */
  public static <T> void executeParallel(AsyncTask<T, ?, ?> asyncTask, T... t) {
    // Refuses to run below API 4, the minimum this class supports.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
      throw new UnsupportedOperationException("This class can only be used on API 4 and newer.");
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      asyncTask.execute(t);
      return;
    }

    // On API 11 and newer, execute() runs tasks one at a time, so the thread pool is named
    // explicitly to run them in parallel.
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, t);
  }

}
