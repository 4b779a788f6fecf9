/*
 * Lets several focus-change listeners share one View, which holds only one such listener. When a
 * second listener is added, the existing one is wrapped in a FocusListenerSet that is installed on
 * the view and passes each focus event on to every member. Removing a listener takes it out of the
 * set, and the view's listener is cleared once the set is empty.
 */
package com.squareup.widgets;

import android.view.View;
import android.view.View.OnFocusChangeListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Utilities for View listener chains */
public class Listeners {

  /** Adds {@code newListener} to {@code view}'s on focus listeners.*/
  public static void addOnFocusChangeListener(View view, OnFocusChangeListener newListener) {
    OnFocusChangeListener oldListener = view.getOnFocusChangeListener();
    if (oldListener == null) {
      view.setOnFocusChangeListener(newListener);
    } else {
      FocusListenerSet newListeners;
      // An existing set is already installed on the view, so the new listener is added to it in
      // place and the view is not touched.
      if (oldListener instanceof FocusListenerSet) {
        // Tack on the active focus change listener instead.
        newListeners = (FocusListenerSet) oldListener;
      } else {
        // Make the focus change listener plural!
        newListeners = new FocusListenerSet();
        // The previous single listener goes into the new set first, so it keeps receiving events
        // after the set replaces it on the view.
        newListeners.add(oldListener);
        view.setOnFocusChangeListener(newListeners);
      }
      newListeners.add(newListener);
    }
  }

  /** Removes {@code listener} from {@code view}'s on focus listeners.*/
  public static void removeOnFocusChangeListener(View view, OnFocusChangeListener listener) {
    OnFocusChangeListener oldListener = view.getOnFocusChangeListener();
    // A listener installed directly is removed only if it is the same instance. If the view holds
    // some other plain listener, nothing changes.
    if (oldListener == listener) {
      view.setOnFocusChangeListener(null);
    } else if (oldListener instanceof FocusListenerSet) {
      FocusListenerSet set = (FocusListenerSet) oldListener;
      set.remove(listener);
      // Once the set is empty the view's listener is cleared rather than left as an empty set, so
      // a later add installs its listener directly again.
      if (set.isEmpty()) {
        view.setOnFocusChangeListener(null);
      }
    }
  }

  private static class FocusListenerSet implements OnFocusChangeListener {
    /**
     * A CopyOnWriteArraySet ignores duplicate adds, and because iteration runs over a snapshot, a
     * listener may add or remove listeners while an event is being passed on.
     */
    Set<OnFocusChangeListener> listeners = new CopyOnWriteArraySet<OnFocusChangeListener>();

    @Override public void onFocusChange(View v, boolean hasFocus) {
      for (OnFocusChangeListener listener : listeners) {
        listener.onFocusChange(v, hasFocus);
      }
    }

    void add(OnFocusChangeListener listener) {
      listeners.add(listener);
    }

    void remove(OnFocusChangeListener listener) {
      listeners.remove(listener);
    }

    boolean isEmpty() {
      return listeners.isEmpty();
    }
  }
}
