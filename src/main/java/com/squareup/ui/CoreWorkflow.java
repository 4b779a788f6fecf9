package com.squareup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.ui.signup.SignupInfo;

import retrofit.core.Callback;

/**
 * Define callback hooks for core workflow events.
 */
public interface CoreWorkflow {

  /**
   * Handles after signup.
   */
  void afterSignup(final SquareActivity signupActivity, final SignupInfo signupInfo);

  /**
   * Handles after a signup is requested.
   */
  void afterRequestSignup(final Activity from, final String email, final String password);

  /**
   * Do the actual login.
   * @param from The current activity.
   * @param email The email address to login with.
   * @param password The clear-text password.
   * @param callback The callback to call when login is finished.
   */
  void doLogin(Activity from, String email,  String password, Callback<SimpleResponse> callback);

  /**
   * Called after the main activity is backed out of.
   */
  void afterMainActivityBack(final Activity finishedMainActivity);

  /**
   * Use this callback to deal with a session expiry.
   */
  void afterSessionExpired(Context context);

  static class Util {
    public static void goHome(Activity from) {
      SquareLog.debug("CoreWorkflow.Util.goHome()");
      Intent homeIntent = new Intent(Intent.ACTION_MAIN);
      homeIntent.addCategory(Intent.CATEGORY_HOME);
      // NEW_TASK is set so the home screen opens in its own task rather than on top of the caller.
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      from.startActivity(homeIntent);
      // Zero resources disable the transition animation.
      from.overridePendingTransition(0, 0);
    }
  }
}
