package com.squareup.cardcase.ui;

import android.content.Context;

import com.squareup.ui.HomeAction;

/**
 * A {@link HomeAction} that goes home by resetting to the {@link RootActivity}.
 */
public class PayHomeAction implements HomeAction {

  /**
   * Resets the app to RootActivity instead of finishing the current activity.
   */
  @Override
  public void goHome(Context context) {
   RootActivity.reset(context);
  }
}
