/*
 * Wraps a dialog button's click listener so that each tap first reports an analytics button event
 * under a fixed id and then, if a listener was given, runs it. Instances come only from the static
 * factories, and the one-argument factory gives a listener that only records the tap.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.squareup.AnalyticsHolder;

/** Track analytics when buttons are tapped. */
public class AnalyticsOnClickListener implements DialogInterface.OnClickListener {
  private final Context context;
  private final DialogInterface.OnClickListener delegate;
  private final String analyticsId;

  private AnalyticsOnClickListener(Context context, String analyticsId,
      DialogInterface.OnClickListener delegate) {
    this.context = context;
    this.delegate = delegate;
    this.analyticsId = analyticsId;
  }

  /*
   * Wraps the delegate's onClick method with a call to the analytics buttonTapped.
   */
  public static AnalyticsOnClickListener wrapAnalytics(Context context, String analyticsId,
      DialogInterface.OnClickListener delegate) {
    return new AnalyticsOnClickListener(context, analyticsId, delegate);
  }

  public static AnalyticsOnClickListener wrapAnalytics(Context context, String analyticsId) {
    return wrapAnalytics(context, analyticsId, null);
  }

  @Override public void onClick(DialogInterface dialog, int id) {
    AnalyticsHolder.getAnalytics(context).buttonTapped(analyticsId);
    // A null delegate, which the one-argument factory passes, leaves the click as an analytics
    // event only, with no further action.
    if (delegate != null) delegate.onClick(dialog, id);
  }
};
