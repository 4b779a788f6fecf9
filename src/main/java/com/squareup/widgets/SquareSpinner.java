package com.squareup.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsSpinner;

/**
 * A spinner control with a hook to customize handling of clicks.
 * Otherwise, this is just an {@link IcsSpinner}.
 */
public class SquareSpinner extends IcsSpinner {
  /**
   * Held here instead of passed to the superclass, so the listener runs alongside the normal
   * spinner click.
   */
  private View.OnClickListener clickListener;

  public SquareSpinner(Context context, AttributeSet attrs) {
    super(context, attrs, 0);
  }

  @Override public void setOnClickListener(View.OnClickListener l) {
    clickListener = l;
  }

  /**
   * The listener runs first, then the regular click behavior still happens.
   */
  @Override public boolean performClick() {
    if (clickListener != null) clickListener.onClick(this);
    return super.performClick();
  }
}
