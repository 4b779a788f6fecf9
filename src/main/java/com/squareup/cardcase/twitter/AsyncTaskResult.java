package com.squareup.cardcase.twitter;

import java.util.concurrent.ExecutionException;

/** Used to move either an exception or an actual result from the worker thread up to the UI thread */
public class AsyncTaskResult<Result> {
  private final Result result;
  private final Throwable throwable;
  private final boolean failed;

  public AsyncTaskResult(Throwable t) {
    failed = true;
    throwable = t;
    result = null;
  }

  public AsyncTaskResult(Result r) {
    result = r;
    throwable = null;
    failed = false;
  }

  /**
   * A failed result rethrows its stored throwable as the cause of an ExecutionException. A
   * successful result may still be null.
   */
  public Result getResult() throws ExecutionException {
    if (failed) {
      throw new ExecutionException(throwable);
    }
    return result;
  }
}
