package com.squareup.cardcase.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Logic to convert passed in intents to an intent that launches the user to a particular merchant. */
public interface IntentInterceptor {
  /**
   * Can the given intent result in a valid merchant.
   */
  public abstract boolean canHandleIntent(Context context, Intent intent);

  /** Should only be called when {@link #canHandleIntent} returns true. */
  public abstract Intent generateIntent(Activity activity, Intent intent);

  /**
   * Called once an intent has been handled, so the same intent is not handled again, for example
   * when the activity is recreated.
   */
  public abstract void clearIntent(Intent intent);
}
