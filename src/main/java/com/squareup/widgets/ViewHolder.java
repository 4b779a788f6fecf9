/*
 * Hosts at most one child that fills it. The holder hides that child whenever its height falls
 * below a configured minimum and fades it back in otherwise. The check reruns when the size
 * changes and when the minimum is set.
 */
package com.squareup.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.squareup.core.R;

/**
 * Holds a single view, hiding it when this holder is shorter than a minimum height.
 */
public class ViewHolder extends FrameLayout {
  /**
   * -1 turns the height check off.
   */
  private int minVisibleHeight;

  public ViewHolder(Context context, AttributeSet attrs) {
    super(context, attrs);
    minVisibleHeight = -1;

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewHolder);
    // Reads the first attribute of the ViewHolder styleable, and falls back to -1 (check off) when
    // it is absent.
    setMinimumVisibleHeight(a.getDimensionPixelSize(0, -1));
    a.recycle();

  }

  public void setView(View view) {
    // Replaces any previous child, so getView always sees the newest view at index 0.
    removeAllViews();
    addView(view, new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
  }

  public View getView() {
    return getChildCount() > 0 ? getChildAt(0) : null;
  }

  @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
    super.onSizeChanged(w, h, oldW, oldH);
    hideIfBelowMinimumHeight();
  }

  /**
   * The view will be hidden if the screen is too short for it to be at
   * least this tall.
   */
  public void setMinimumVisibleHeight(int minVisibleHeight) {
    this.minVisibleHeight = minVisibleHeight;
    hideIfBelowMinimumHeight();
  }

  private void hideIfBelowMinimumHeight() {
    View view = getView();
    if (view != null && minVisibleHeight > -1) {
      boolean shouldHide = this.getHeight() < minVisibleHeight;
      if (shouldHide) {
        // INVISIBLE keeps the child's layout space while hiding it.
        view.setVisibility(View.INVISIBLE);
      } else {
        // The fade-in restarts every time the check passes, including when the child is already
        // visible.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        view.startAnimation(fadeIn);
        view.setVisibility(View.VISIBLE);
      }
    }
  }
}
