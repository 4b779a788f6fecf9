/*
 * Adapts a string-backed Persistent into an Integer one. Values are written as decimal text and
 * read back through parseInt, which substitutes the constructor's default for missing, empty or
 * malformed text.
 */
package com.squareup.settings;

import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.Persistent;

/**
 * An integer setting that persists its value by its string representation.
 */
public class IntegerSetting implements Persistent<Integer> {
  private final Persistent<String> persistent;
  private final int defaultValue;

  public IntegerSetting(Persistent<String> persistent, int defaultValue) {
    this.persistent = persistent;
    this.defaultValue = defaultValue;
  }

  @Override public void setSynchronous(Integer data) {
    // String.valueOf stores a null Integer as the text "null". That text later reads back as the
    // default after a logged parse error, whereas set throws on null.
    persistent.setSynchronous(String.valueOf(data));
  }

  @Override public Integer getSynchronous() {
    String rawValue = persistent.getSynchronous();
    return parseInt(rawValue);
  }

  private Integer parseInt(String rawValue) {
    // Example with a default of 5: null or "" give 5, "42" gives 42, and "abc" logs the
    // NumberFormatException and gives 5.
    if (rawValue == null || rawValue.length() == 0) {
      return defaultValue;
    } else {
      try {
        return Integer.valueOf(rawValue);
      } catch (NumberFormatException nfe) {
        SquareLog.error("Unable to parse setting value", nfe);
        return defaultValue;
      }
    }
  }

  @Override public void set(Integer data, AsyncCallback<Integer> callback) {
    persistent.set(data.toString(), new DelegateCallback(callback));
  }

  @Override public void get(AsyncCallback<Integer> callback) {
    persistent.get(new DelegateCallback(callback));
  }

  private class DelegateCallback extends StringCallbackDelegate<Integer> {
    public DelegateCallback(AsyncCallback<Integer> callback) {
      super(callback);
    }

    /**
     * Asynchronous reads follow the same defaulting rules as getSynchronous.
     */
    @Override protected Integer parseFromString(String result) {
      return parseInt(result);
    }
  }
}
