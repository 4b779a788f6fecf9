/*
 * Extends the flipper with selection by id: a child is found first by its own id and then by any
 * view nested in it, and is shown only if it is not already on screen. Detaching tolerates the
 * IllegalArgumentException some platforms throw.
 */
package com.squareup.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives the "Receiver not registered" crash older platforms throw when it
 * is detached, and that can show a child by its view id.
 */
public class SafeViewFlipper extends ViewFlipper {

  public SafeViewFlipper(Context context) {
    super(context);
  }

  public SafeViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onDetachedFromWindow() {
    try {
      // If the superclass throws, stopFlipping still halts automatic flipping.
      super.onDetachedFromWindow();
    } catch (IllegalArgumentException e) {
      // Android 2.1 to 2.3 unregister a receiver that was never registered.
      stopFlipping();
    }
  }

  /**
   * Shows the direct child with the given id. An id that belongs to a view nested in a direct
   * child shows that child. The child already shown is left as it is, so it is not animated in
   * again.
   *
   * @throws IllegalArgumentException if no child is or holds a view with this id.
   */
  public void setDisplayedChildById(int viewId) {
    int index = indexOfChildById(viewId);
    if (index < 0) {
      throw new IllegalArgumentException("No child with id " + viewId + " ("
          + describe(viewId) + ") in " + this);
    }
    if (index != getDisplayedChild()) {
      setDisplayedChild(index);
    }
  }

  /** The id of the child shown, or {@link View#NO_ID} if there are no children. */
  public int getDisplayedChildId() {
    View current = getCurrentView();
    return current == null ? NO_ID : current.getId();
  }

  private int indexOfChildById(int viewId) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      // Direct ids are checked in a first pass so that they win over nested ones. Example: child 0
      // holds a nested view with id X and child 2 itself has id X; the result is 2, not 0.
      if (getChildAt(i).getId() == viewId) {
        return i;
      }
    }
    for (int i = 0; i < count; i++) {
      if (getChildAt(i).findViewById(viewId) != null) {
        return i;
      }
    }
    return -1;
  }

  private String describe(int viewId) {
    try {
      // Ids with no resource entry make getResourceEntryName throw, and the message then says
      // unknown.
      return getResources().getResourceEntryName(viewId);
    } catch (RuntimeException e) {
      return "unknown";
    }
  }
}
