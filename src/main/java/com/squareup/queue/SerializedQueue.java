/*
 * Queue of serializable items supporting add, peek, remove and size, with a listener told about
 * each add and remove.
 */
package com.squareup.queue;

import java.io.Serializable;

public interface SerializedQueue<T extends Serializable> {
  int size();

  void add(T item);

  T peek();

  void remove();

  interface Listener<T extends Serializable> {
    void onAdd(T item);

    void onRemove();
  }

  void    setListener(Listener<T> listener);
}
