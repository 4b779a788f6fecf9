package com.squareup.history;

import com.squareup.server.SimpleResponse;

import retrofit.core.Callback;

/**
 * A list-like paged view of some list of objects, which may continue to update after being loaded.
 *
 * @param <T> The type objects presented as entires in this view of the history.
 */
public interface History<T> {

  /**
   * Sets the {@code ChangeListener} for this {@code History}. The change listener will be notified
   * of any changes to the underlying history in the future.  At the time this is called, no
   * notification is made.
   *
   * @param listener The {@code ChangeListener} to be set.
   */
  void setChangeListener(ChangeListener listener);

  /**
   * Load an update the most recent entries in the history.  Note that this may have funny
   * semantics in some implmentations, including local.  Agnostic clients will probably prefer to
   * call {@code hasMore()} first to determine extends of the available history.
   *
   * @param callback A {@code Callback} that will be called on completion. The result will be of the
   *                 concrete subtype {@code PaymentsResponse}, but will typically be ignored by
   *                 the {@code History}'s client.
   */
  void loadInitial(Callback<SimpleResponse> callback);

  /**
   * Load more entries in the history, if more are available.
   *
   * @param callback A {@code Callback} that will be called on completion. The result will be of the
   *                 concrete subtype {@code PaymentsResponse}, but will typically be ignored by
   *                 the {@code History}'s client.
   */
  void loadMore(Callback<SimpleResponse> callback);

  /** @return The number of items in the underlying list view. */
  int size();

  /**
   * @param location The index of the item to fetch.
   * @return The indexed item in the history; for lists, this is the same as
   *         {@code List.get(index)}.
   */
  T get(int location);

  /** @return {@code true} if there are new (not yet loaded) history items available. */
  boolean hasMore();

  /**
   * A {@code ChangeListener} will get called with {@code onChange} if the underlying
   * {@code History} changes.
   */
  public interface ChangeListener {
    /** Called if the {@code History} list changes */
    void onChange();
  }

}
