/*
 * Persists any object as JSON text in a string Persistent, converting with the shared GsonProvider
 * instance against the Type given at construction. Null values are stored as an empty string, and
 * missing or empty text reads back as null.
 */
package com.squareup.settings;

import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.Persistent;
import com.squareup.server.GsonProvider;
import com.squareup.util.Strings;

import java.lang.reflect.Type;

/** Stores JSON serialized objects. */
public class JsonSetting<T> implements Persistent<T> {
  private final Persistent<String> persistent;
  private final Type type;

  public JsonSetting(Persistent<String> persistent, Type type) {
    this.persistent = persistent;
    this.type = type;
  }

  @Override public T getSynchronous() {
    String json = persistent.getSynchronous();
    return fromString(json);
  }

  @SuppressWarnings({ "unchecked" })
  private T fromString(String json) {
    // Returns before reaching Gson, so a cleared or never-written setting yields null.
    if (json == null || Strings.isEmpty(json)) {
      return null;
    }
    // Unchecked cast: the result has whatever class Gson built for the given Type, e.g. a
    // TypeToken type for a generic list.
    return (T) GsonProvider.gson().fromJson(json, type);
  }

  @Override public void setSynchronous(T data) {
    persistent.setSynchronous(toString(data));
  }

  private String toString(T data) {
    // Writes an empty string rather than null, so the string store is never handed null.
    return data == null ? "" : GsonProvider.gson().toJson(data);
  }

  @Override public void set(T data, AsyncCallback<T> callback) {
    persistent.set(toString(data), new DelegateCallback(callback));
  }

  @Override public void get(AsyncCallback<T> callback) {
    persistent.get(new DelegateCallback(callback));
  }

  private class DelegateCallback extends StringCallbackDelegate<T> {
    public DelegateCallback(AsyncCallback<T> callback) {
      super(callback);
    }

    @Override protected T parseFromString(String result) {
      return fromString(result);
    }
  }
}
