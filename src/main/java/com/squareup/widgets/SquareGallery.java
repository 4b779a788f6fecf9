/*
 * Shows one item view at a time, each paired with a payload object. Horizontal flings move between
 * items and wrap around at both ends, and timed auto-advance can also move them. All touches are
 * taken from the children and fed to a gesture detector, which turns flings into showNext or
 * showPrevious and confirmed taps into a click carrying the current payload. Each change to the
 * item count or to the auto-advance flag re-checks whether timed flipping should run.
 */
package com.squareup.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.squareup.cardcase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A proper fling-enabled horizontally-paging Gallery to use in place of
 * {@link android.widget.Gallery}.
 *
 * @see android.widget.Gallery
 */
public class SquareGallery<T> extends SafeViewFlipper {
  public interface ItemClickListener<T> {
    void onClick(T payload);
  }

  private Animation slideInFromRight;
  private Animation slideInFromLeft;
  private Animation slideOutToLeft;
  private Animation slideOutToRight;

  private GestureDetector gestureDetector;

  /**
   * This records only the request; flipping actually runs only while this is true and at least two
   * items exist.
   */
  private boolean autoAdvance;
  private ItemClickListener<T> clickListener;
  /**
   * Payloads are kept index-aligned with the child views. That alignment holds only while items
   * are added through addGalleryView and removed through clear.
   */
  private List<T> payloads;

  public SquareGallery(Context context) {
    super(context);
    init(context);
  }

  public SquareGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(final Context context) {
    gestureDetector =
        new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
          // Only flings that are more horizontal than vertical are consumed. A positive velocityX
          // (a swipe to the right) goes back one item, and a leftward fling goes forward.
          @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
              float velocityY) {
            boolean ret = false;

            if (Math.abs(velocityX) > Math.abs(velocityY)) {
              if (velocityX > 0) {
                showPrevious();
              } else {
                showNext();
              }
              ret = true;
            }
            return ret;
          }

          // Asks ancestors not to intercept, so the whole gesture stays here. Returning true lets
          // the detector receive the rest of the gesture.
          @Override public boolean onDown(MotionEvent e) {
            requestDisallowInterceptTouchEvent(true);
            return true;
          }

          @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean ret = false;
            if (clickListener != null) {
              clickListener.onClick(getCurrent());
              ret = true;
            }
            return ret;
          }

          @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
              float distanceY) {

            // Example: a drag from (10,10) to (14,40) gives x=4 and y=30, so it is not claimed.
            // Parents are then allowed to intercept again, so a vertical scroll can reach an
            // enclosing scrollable view.
            int x = Math.abs((int) (e1.getX() - e2.getX()));
            int y = Math.abs((int) (e1.getY() - e2.getY()));

            // Horizontal swipes will be handled by onFling
            boolean ret = x > y;
            if (!ret) requestDisallowInterceptTouchEvent(false);

            return ret;
          }
        });

    slideInFromRight =
        AnimationUtils.loadAnimation(context, R.anim.core_view_flipper_slide_in_from_right);
    slideInFromLeft =
        AnimationUtils.loadAnimation(context, R.anim.core_view_flipper_slide_in_from_left);
    slideOutToLeft =
        AnimationUtils.loadAnimation(context, R.anim.core_view_flipper_slide_out_to_left);
    slideOutToRight =
        AnimationUtils.loadAnimation(context, R.anim.core_view_flipper_slide_out_to_right);

    payloads = new ArrayList<T>();

    // Items auto-advance every 6500 ms.
    setFlipInterval(6500);
    setAnimateFirstView(false);

    // Move-next animations are the default, so timed flips and showNext slide from right to left.
    setMoveNextAnimations();
  }

  public void setAutoAdvance(boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
    syncAutoAdvance();
  }

  private void syncAutoAdvance() {
    // A single item has nowhere to flip to, so flipping stops when fewer than two items exist.
    if (autoAdvance && getGalleryCount() > 1) {
      setAutoStart(true);
      startFlipping();
    } else {
      stopFlipping();
    }
  }

  public void setClickListener(ItemClickListener<T> clickListener) {
    this.clickListener = clickListener;
  }

  @Override public void showPrevious() {
    if (getGalleryCount() >= 2) {
      int i = getGalleryIndex() - 1;
      // Wraps backward: index 0 with 3 items becomes 2. With fewer than two items, the call does
      // nothing.
      if (i < 0) i = getGalleryCount() - 1;
      // Reverses the slide direction for this move only, then restores move-next for later
      // advances.
      setMovePreviousAnimations();
      setGalleryIndex(i);
      setMoveNextAnimations();
    }
  }

  @Override public void showNext() {
    if (getGalleryCount() >= 2) {
      int i = getGalleryIndex() + 1;
      // Wraps forward: index 2 with 3 items becomes 0.
      if (i == getGalleryCount()) i = 0;
      setGalleryIndex(i);
    }
  }

  private void setMoveNextAnimations() {
    setInAnimation(slideInFromRight);
    setOutAnimation(slideOutToLeft);
  }

  private void setMovePreviousAnimations() {
    setInAnimation(slideInFromLeft);
    setOutAnimation(slideOutToRight);
  }

  public int getGalleryCount() {
    return getChildCount();
  }

  private void setGalleryIndex(int index) {
    setDisplayedChild(index);
  }

  public int getGalleryIndex() {
    return getDisplayedChild();
  }

  public T getCurrent() {
    // Returns null when there are no items.
    return isEmpty() ? null : payloads.get(getGalleryIndex());
  }

  public boolean isEmpty() {
    return getGalleryCount() == 0;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Any touch switches auto-advance off until it is enabled again. Returning true routes every
    // touch to onTouchEvent, so children never receive touches.
    setAutoAdvance(false);
    return true;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  public void addGalleryView(T payload, View galleryItem) {
    addView(galleryItem);
    payloads.add(payload);
    // Re-checking here lets the second added item start flipping if auto-advance is on.
    syncAutoAdvance();
  }

  public void clear() {
    removeAllViews();
    payloads.clear();
    // With no items left, this stops flipping.
    syncAutoAdvance();
  }
}
