/*
 * Supplies the app's responses to core session events. Session expiry logs out locally and sends
 * the user to RootActivity's logout, and back from the main activity goes home. Login routes by
 * whether tabs are enabled. A signup request opens the signup info screen, and a completed signup
 * resets RootActivity.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.Authenticator;
import com.squareup.cardcase.ui.account.CardCaseSignupInfoActivity;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.request.CallbackWrapper;
import com.squareup.server.SimpleResponse;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.SquareActivity;
import com.squareup.ui.signup.SignupInfo;

import retrofit.core.Callback;

/**
 * An application-level hook.
 */
public class CardCaseCoreWorkflow implements CoreWorkflow {
  @Inject private Authenticator authenticator;
  @Inject private Provider<TabsCapability> userStatusProvider;

  @Override public void afterSessionExpired(Context context) {
    // Local logout comes first, so the stored session is cleared before navigation starts.
    authenticator.logOutLocally("CardCaseCoreWorkflow.afterSessionExpired");
    RootActivity.logout(context);
  }

  @Override public void afterMainActivityBack(Activity from) {
    CoreWorkflow.Util.goHome(from);
  }

  @Override public void doLogin(final Activity from, String email, String password,
      Callback<SimpleResponse> callback) {

    authenticator.logIn(email, password, new CallbackWrapper<SimpleResponse>(callback) {
      @Override public void call(SimpleResponse response) {
        // The provider is queried only after login succeeds, so the tab check runs for the account
        // that just logged in.
        if (userStatusProvider.get().areTabsEnabled()) {
          final Intent intent = new Intent(from, RootActivity.class);
          // CLEAR_TOP closes any activities above an existing RootActivity in the task instead of
          // stacking a new one on top.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          from.startActivity(intent);
        } else {
          // Tabs are not enabled yet: ask to enable them in the login style.
          userStatusProvider.get().enableTabs(from, TabsCapability.EnableTabsStyle.onLogin);
        }
      }
    });
  }

  @Override public void afterRequestSignup(final Activity from,
                                           String emailAddress,
                                           String incentiveToken) {
    CardCaseSignupInfoActivity.show(from, emailAddress, incentiveToken);
  }

  @Override public void afterSignup(SquareActivity from, SignupInfo signupInfo) {
    RootActivity.reset(from);
  }
}
