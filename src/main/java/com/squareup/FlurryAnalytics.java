/*
 * Sends analytics events to the Flurry agent, opening and ending its session on start and stop.
 * Each event's parameters start from a fresh map of common values: network operator, type,
 * connectivity, Android release and, while a context is held, hardware keyboard state. The
 * caller's key/value pairs are then added on top, so a caller key replaces a common one. The
 * context saved by start is what the keyboard lookup reads.
 */
package com.squareup;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.settings.Connectivity;
import com.squareup.settings.NetworkOperator;
import com.squareup.settings.NetworkType;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalytics implements AnalyticsService {
  @Inject @FlurryApiKey private Provider<String> flurryApiKey;
  @Inject @NetworkOperator private Provider<String> networkOperatorProvider;
  @Inject @NetworkType private Provider<String> networkTypeProvider;
  @Inject @Connectivity private Provider<String> connectivityProvider;
  private Context context;

  @Override public void start(Context context) {
    FlurryAgent.onStartSession(context, flurryApiKey.get());
    FlurryAgent.onPageView();

    this.context = context;
  }

  @Override public void stop(Context context) {
    FlurryAgent.onEndSession(context);

    // Only clears the stored context when it is the one last started, so stopping an older context
    // leaves the newer one in use.
    if (this.context == context) this.context = null;
  }

  @Override public void serverCalled(String url, long elapsedTime, int statusCode) {
    log(url,
        "elapsed_time", Long.toString(elapsedTime),
        "status_code", Integer.toString(statusCode),
        "time_bucket", getTimeBucket(elapsedTime));
  }

  /**
   * Rounds up to the next multiple of 100, keeping exact multiples: 150 gives 200, 200 gives 200
   * and 201 gives 300. 0 gives 100 because (0 - 1) % 100 is -1.
   */
  static String getTimeBucket(long exactTime) {
    return Long.toString(exactTime + 99 - (exactTime - 1) % 100);
  }

  @Override public void buttonTapped(String buttonId, String... parameters) {
    // Prepends the button_id pair, e.g. buttonTapped("ok", "screen", "home") logs button_tapped
    // with button_id=ok and screen=home.
    String[] args = new String[parameters.length + 2];
    args[0] = "button_id";
    args[1] = buttonId;
    System.arraycopy(parameters, 0, args, 2, parameters.length);
    log("button_tapped", args);
  }

  @Override public void setUserId(String userId) {
    FlurryAgent.setUserId(userId);
  }

  @Override public void log(String eventId, String... parameters) {
    Map<String, String> params = putAll(commonParameters(), parameters);
    FlurryAgent.onEvent(eventId, params);
  }

  /**
   * Reads args as key/value pairs, so the count must be even; a trailing lone key would index past
   * the array.
   */
  private static Map<String, String> putAll(Map<String, String> params, String... args) {
    for (int i = 0; i < args.length; i += 2) {
      params.put(args[i], args[i + 1]);
    }
    return params;
  }

  private Map<String, String> commonParameters() {
    Map<String, String> result = new HashMap<String, String>();

    String operator = networkOperatorProvider.get();
    if (operator != null) {
      result.put("network_operator", operator);
    }

    String networkType = networkTypeProvider.get();
    if (networkType != null) {
      result.put("network_type", networkType);
    }

    String connectivity = connectivityProvider.get();
    if (connectivity != null) {
      result.put("connectivity", connectivity);
    }

    result.put("android_release", Build.VERSION.RELEASE);

    if (context != null) {
      Configuration config = context.getResources().getConfiguration();
      boolean hardKeyboard = config.keyboard == Configuration.KEYBOARD_QWERTY;
      boolean hardKeyboardOpen =
          config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
      String keyboardValue;
      if (hardKeyboard) {
        keyboardValue = hardKeyboardOpen ? "open" : "closed";
      } else {
        keyboardValue = "none";
      }
      result.put("hard_keyboard", keyboardValue);
    }

    return result;
  }
}
