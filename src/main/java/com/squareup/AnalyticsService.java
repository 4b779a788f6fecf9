/*
 * Client contract for analytics. It covers start and stop against a Context, the current user ID,
 * free-form events with name/value parameter pairs, button taps and server-call timings, plus
 * string constants for event and parameter names. In the code shown, AbstractAuthenticator logs
 * LOG_OUT with REASON and HAD_USER and clears the user ID on logout, and AnalyticsHttpProfiler
 * calls serverCalled.
 */
package com.squareup;

import android.content.Context;

/**
 * An analytics service client.
 */
public interface AnalyticsService {
  void start(Context context);

  void stop(Context context);

  /**
   * AbstractAuthenticator passes null here on logout to clear the user ID, and passes the user's
   * ID after login or refresh.
   */
  void setUserId(String userId);

  /**
   * Analytics logging.
   *
   * @param key event/action name
   * @param params parameters details (pairs of name/value)
   */
  void log(String key, String... params);

  /**
   * Takes parameters as name/value pairs, in the same way as log.
   */
  void buttonTapped(String name, String... params);

  /**
   * AnalyticsHttpProfiler passes the request's relative path as the key and the HTTP status as the
   * response code.
   */
  void serverCalled(String key, long elapsedMs, int responseCodeNumber);

  // event names
  public static final String SHARE_CARD = "evt_share_card";
  /**
   * Event names, passed as the key to log. All of them begin with "evt_".
   */
  public static final String AUTO_TAB_OPENED = "evt_autotab_opened";
  public static final String AUTO_TAB_CANCELED = "evt_autotab_canceled";
  public static final String AUTO_TAB_ADDED = "evt_autotab_added";
  public static final String AUTO_TAB_REMOVED = "evt_autotab_removed";
  public static final String AUTO_TAB_REMOVE_UNKNOWN = "evt_autotab_remove_unknown";
  public static final String AUTOTAB_MANUALLY_OPENED = "evt_autotab_manually_opened";
  public static final String HISTORY_SEARCH = "evt_history_search";
  public static final String LOG_OUT = "evt_log_out";
  public static final String CARD_SWIPED = "evt_card_swiped";
  public static final String SHAKE_TO_CLEAR = "evt_shake_to_clear";
  public static final String MERCHANT_FAVORITED = "evt_merchant_favorited";
  public static final String MERCHANT_UNFAVORITED = "evt_merchant_unfavorited";
  public static final String RECEIPT = "evt_receipt";
  public static final String RESEND_RECEIPT = "evt_resend_receipt";
  public static final String SIGN_OUT_WITH_PENDING_PAYMENTS = "evt_sign_out_with_pending_payments";
  public static final String APP_CRASHED = "evt_app_crashed";
  public static final String APP_ERROR = "evt_app_error";
  public static final String LAUNCHER_SHORTCUT = "evt_launcher-shortcut";
  public static final String TAB_FENCE_EXITED_CLOSED ="evt_tab_fence_exited_closed";
  public static final String FILESYSTEM_ERROR = "evt_filesystem_error";
  public static final String AFTER_SIGNATURE_ELAPSED_TIME = "evt_after_signature_elapsed_time";

  // event parameter names
  public static final String REASON = "reason";
  /**
   * Parameter names, placed at even positions of params with their values after them. For example:
   * log(LOG_OUT, REASON, "Normal logout", HAD_USER, "true").
   */
  public static final String CURRENT_SHEET = "current_sheet";
  public static final String EXCEPTION_TYPE = "exception_type";
  public static final String ERROR_MESSAGE = "error_message";
  public static final String PENDING_PAYMENTS_COUNT = "pending_payments_count";
  public static final String ACTION = "action";
  public static final String ELAPSED_TIME = "elapsed_time";
  public static final String SOURCE = "source";
  public static final String SHARE_CARD_KEY_PACKAGE = "intent_component_package";
  public static final String SHARE_CARD_KEY_NAME = "intent_component_name";
  public static final String MERCHANT_PARAM = "merchantId";
  public static final String SEARCH_TYPE = "search_type";
  public static final String QUERY_SEARCH_TYPE = "query";
  public static final String HAD_USER = "had-user";
  public static final String HARD_KEYBOARD = "hard_keyboard";
}
