package com.squareup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.squareup.logging.SquareLog;

/**
 * Broadcast receiver that swallows media button broadcasts delivered to it with the highest
 * priority.
 */
public class MediaButtonDisabler extends BroadcastReceiver {
  /**
   * One shared instance so unregister can remove exactly what register added.
   */
  private static final BroadcastReceiver INSTANCE = new MediaButtonDisabler();

  @Override
  public void onReceive(Context context, Intent intent) {
    SquareLog.debug("Intercepted media button.");
    // Aborting only stops lower-priority receivers of an ordered broadcast.
    abortBroadcast();
  }

  /** Register this receiver in the given context. */
  public static void register(Context context) {
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
    // Integer.MAX_VALUE makes this receiver run before other receivers.
    intentFilter.setPriority(Integer.MAX_VALUE);
    context.registerReceiver(INSTANCE, intentFilter);
  }

  /**
   * Unregister this receiver in the given context.
   *
   * @param context the Android context to unregister in.
   */
  public static void unregister(Context context) {
    // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered; here
    // that is only logged.
    try {
      context.unregisterReceiver(INSTANCE);
    } catch (Exception e) {
      SquareLog.warning("unregisterReceiver() failed, ignoring.", e);
    }
  }
}
