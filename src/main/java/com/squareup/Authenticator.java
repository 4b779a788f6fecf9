/*
 * Contract for holding the session and user. Listeners hear login, refresh and logout. Callers can
 * refresh account status, log in with an email or with the current user's email, log out locally
 * or remotely, and read the session ID.
 */
package com.squareup;

import android.app.Activity;

import com.squareup.server.SimpleResponse;
import com.squareup.server.User;

import retrofit.core.Callback;

/**
 * Holds the application's current session and user, and notifies listeners when they change.
 */
public interface Authenticator {
  public interface Listener {
    public void afterRefresh(User user);

    public void afterLogin(User user);

    public void afterLogout();
  }

  void addListener(Listener listener);

  User getUser();

  boolean isLoggedIn();

  String getSessionId();

  void refresh(Activity from);

  void refresh(Callback<SimpleResponse> callback);

  void logIn(String email, String password, Callback<SimpleResponse> uiCallback);

  void logIn(String password, Callback<SimpleResponse> uiCallback);

  void logOutLocally(String reason);

  void logOut(CompletionListener completionListener);

  void removeListener(Listener appService);
}
