/*
 * Adds the displayed child's index to the view state on save and, on restore, shows that index
 * again if it still fits. The index travels in a SavedState parcel wrapped around the superclass
 * state.
 */
package com.squareup.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

/**
 * A {@link SafeViewFlipper} that keeps the child it shows across a saved and restored instance
 * state, e.g. on rotation. Like any view, it needs an id for its state to be saved.
 */
public class PersistentViewFlipper extends SafeViewFlipper {

  public PersistentViewFlipper(Context context) {
    super(context);
  }

  public PersistentViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected Parcelable onSaveInstanceState() {
    return new SavedState(super.onSaveInstanceState(), getDisplayedChild());
  }

  @Override protected void onRestoreInstanceState(Parcelable state) {
    // State that was not saved by this class is passed on unchanged.
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    SavedState ss = (SavedState) state;
    super.onRestoreInstanceState(ss.getSuperState());
    // Example: a saved index of 3 with only 2 children is ignored, and an index that is already
    // shown is skipped so it is not animated in again.
    if (ss.displayedChild < getChildCount() && ss.displayedChild != getDisplayedChild()) {
      setDisplayedChild(ss.displayedChild);
    }
  }

  static class SavedState extends BaseSavedState {
    final int displayedChild;

    SavedState(Parcelable superState, int displayedChild) {
      super(superState);
      this.displayedChild = displayedChild;
    }

    private SavedState(Parcel in) {
      super(in);
      // Reads in the order writeToParcel writes: the superclass state first, then the index.
      displayedChild = in.readInt();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(displayedChild);
    }

    /**
     * The platform looks up this static CREATOR to rebuild the state from a parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR =
        new Parcelable.Creator<SavedState>() {
          @Override public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
          }

          @Override public SavedState[] newArray(int size) {
            return new SavedState[size];
          }
        };
  }
}
