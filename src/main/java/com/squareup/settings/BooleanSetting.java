/*
 * Adapts a string-backed Persistent into a Boolean one. Writes store Boolean.toString text and
 * reads parse it with Boolean.valueOf, in both the synchronous and callback forms.
 */
package com.squareup.settings;

import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.Persistent;

/**
 * A boolean setting that persists its value by its string representation.
 */
public class BooleanSetting implements Persistent<Boolean> {
  private final Persistent<String> persistent;

  public BooleanSetting(Persistent<String> persistent) {
    this.persistent = persistent;
  }

  @Override public void setSynchronous(Boolean data) {
    // A null value throws NullPointerException here, as it does in set.
    persistent.setSynchronous(data.toString());
  }

  @Override public Boolean getSynchronous() {
    // Boolean.valueOf yields false for null and for any text other than "true" (ignoring case), so
    // an unset setting reads as false.
    return Boolean.valueOf(persistent.getSynchronous());
  }

  @Override public void set(Boolean data, AsyncCallback<Boolean> callback) {
    persistent.set(data.toString(), new DelegateCallback(callback));
  }

  @Override public void get(AsyncCallback<Boolean> callback) {
    persistent.get(new DelegateCallback(callback));
  }

  /**
   * Supplies the string-to-Boolean parsing that StringCallbackDelegate applies before the caller's
   * callback.
   */
  private class DelegateCallback extends StringCallbackDelegate<Boolean> {
    public DelegateCallback(AsyncCallback<Boolean> callback) {
      super(callback);
    }

    @Override protected Boolean parseFromString(String result) {
      return Boolean.valueOf(result);
    }
  }
}
