/*
 * Keeps the current session ID and user in memory. It restores them from session.json in load,
 * updates them from account status responses after a login or a refresh, and clears them on
 * logout. Subclasses supply updateUser and clearAppCaches. Listeners are told afterLogin,
 * afterRefresh or afterLogout as these happen. A remote logout sets a temporary session ID first,
 * so getSessionId still returns the old ID after sessionId has been nulled. The logout response
 * clears that temporary ID.
 */
package com.squareup;

import android.app.Activity;
import android.app.NotificationManager;

import com.google.inject.Inject;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.FileOperations;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.User;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.LoginResponse;
import com.squareup.ui.CoreWorkflow;
import com.squareup.user.Account;
import com.squareup.user.UserImage;
import com.squareup.user.Users;
import com.squareup.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import retrofit.core.Callback;

/**
 * Drives the UI with a current {@link User} and session.
 */
public abstract class AbstractAuthenticator implements Authenticator {
  /**
   * The pair written to and read from session.json. The user itself is stored separately, keyed by
   * userId.
   */
  static final class SessionData {
    final String sessionId;
    final String userId;

    /**
     * Leaves both fields null.
     */
    SessionData() {
      this(null, null);
    }

    SessionData(String sessionId, String userId) {
      this.sessionId = sessionId;
      this.userId = userId;
    }
  }

  protected static final String SESSION_FILENAME = "session.json";

  protected final File sessionFile;
  /**
   * A copy-on-write set lets listeners add or remove themselves while notifyListeners or
   * logOutLocally is iterating. Adding a listener that is already registered returns false.
   */
  protected final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
  protected final AccountService accountService;

  protected String sessionId;
  protected User user;

  @Inject private AnalyticsService analytics;
  @Inject private NotificationManager notificationManager;
  @Inject private UserImage userImage;

  private String temporarySessionId;
  private final CoreWorkflow workflow;

  protected AbstractAuthenticator(File dataDirectory, AccountService accountService,
      CoreWorkflow workflow) {
    this.sessionFile = new File(dataDirectory, SESSION_FILENAME);
    this.accountService = accountService;
    this.workflow = workflow;
  }

  @Override public void addListener(Listener listener) {
    // Only a newly registered listener is replayed afterLogin, and only while a user exists.
    // Adding the same listener again fires nothing.
    if (listeners.add(listener) && user != null) {
      listener.afterLogin(user);
    }
  }

  @Override public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public boolean containsListener(Listener listener) {
    return listeners.contains(listener);
  }

  protected void notifyListeners(boolean isLogin) {
    // Needs a non-null user: a null user throws NullPointerException here before any listener
    // runs.
    analytics.setUserId(user.getId());
    if (isLogin) {
      for (Listener listener : listeners) {
        listener.afterLogin(user);
      }
    } else {
      for (Listener listener : listeners) {
        listener.afterRefresh(user);
      }
    }
  }

  @Override public User getUser() {
    return user;
  }

  @Override public boolean isLoggedIn() {
    // Both values are needed. A session ID without a readable user does not count as logged in.
    return sessionId != null && user != null;
  }

  @Override public String getSessionId() {
    // When sessionId is null or empty by Strings.isEmpty, the temporary ID set during remote
    // logout is returned instead, which may itself be null.
    return Strings.isEmpty(sessionId) ? temporarySessionId : sessionId;
  }

  /**
   * Session ID returned by {@link #getSessionId()} while the regular session ID is empty, such as
   * during the remote logout request.
   */
  protected void setTemporarySessionId(String temporarySessionId) {
    this.temporarySessionId = temporarySessionId;
  }

  /**
   * Initialization. Restore user and session from a JSON file.
   */
  public void load() {
    // With no session file, nothing is restored and the authenticator stays logged out.
    if (sessionFile.exists()) {

      try {
        Persistent<SessionData> persistentSession =
            PersistentFileFactory.getJsonFile(sessionFile, SessionData.class);

        SessionData sessionData = persistentSession.getSynchronous();
        // A null read counts as unreadable and clears all local state.
        if (sessionData == null) {
          logOutLocally("Unreadable session");
        } else {

          Persistent<User> persistent = Users.persistent(sessionData.userId);
          // sessionId is set before the user is read. If the user turns out unreadable,
          // logOutLocally nulls it again.
          sessionId = sessionData.sessionId;
          User user = persistent.getSynchronous();

          if (user == null) {
            logOutLocally("Unreadable user");
          } else {
            userImage.setImageUrl(user.getProfileImageUrl());
            // Restoring passes isLogin true together with the account's last stored status, so it
            // goes through the same updateUser path as a fresh login.
            updateUser(true, Account.forUser(user).getLastStatus());
          }
        }
      } catch (Exception t) {
        // Any exception clears the session, including one from the image or updateUser after
        // sessionId was already assigned.
        SquareLog.error("Unable to read session or user file", t);
        logOutLocally("Unreadable session or user");
      }
    }
  }

  @Override public void refresh(Activity from) {
    refresh(new StatusRefreshCallback(from, workflow));
  }

  @Override public void refresh(Callback<SimpleResponse> callback) {
    // isLogin is false, so the response is applied as a refresh.
    accountService.status(new StatusCallback(callback, false));
  }

  /**
   * Applies an account status response to the current user.
   * <p>
   * This could be the result of a fresh log in, or a refresh.
   */
  protected class StatusCallback extends SimpleResponseProxy<AccountStatusResponse> {
    private final boolean isLogin;

    public StatusCallback(Callback<SimpleResponse> delegate, boolean isLogin) {
      super(delegate);
      this.isLogin = isLogin;
    }

    @Override public void call(AccountStatusResponse response) {
      User curUser = getUser();
      // With no current user, any returned user is accepted. If a user exists and the IDs differ,
      // for example "a" versus "b", the response is dropped and the delegate is never called.
      User newUser = response.getUser();

      // Can't replace one user with another.
      if (curUser != null && !curUser.getId().equals(newUser.getId())) {
        SquareLog.info("Ignoring user status refresh.");

      } else {
        // A zero minimum is only logged, and the response is still applied.
        if (response.getTransactionMinCents() == 0) {
          SquareLog.error(new IllegalStateException(
              "Should never happen: Server status response had transaction minimum cents of 0."));
        }

        // Steps run in order: timestamp, image, then updateUser. An IOException from any of them
        // goes to unexpectedError and skips delegate.call.
        try {
          Account.forUser(newUser).rememberAuthenticationTimestamp();
          userImage.setImageUrl(newUser.getProfileImageUrl());
          updateUser(isLogin, response);
        } catch (IOException e) {
          unexpectedError(e);
          return;
        }
        // The UI delegate hears success only after the user has been updated.
        delegate().call(response);
      }
    }

    @Override public void sessionExpired() {
      delegate().sessionExpired();
    }
  }

  /**
   * An IOException thrown here is routed by StatusCallback to unexpectedError instead of the
   * delegate's call.
   */
  protected abstract void updateUser(boolean isLogin, AccountStatusResponse response)
      throws IOException;

  /**
   * Save the session, so we can resurrect it when the user relaunches the app.
   */
  protected void save() {
    // Needs a current user, since getUser().getId() throws otherwise. The session and the user are
    // written to separate persistents with no completion callback.
    SessionData sessionData = new SessionData(sessionId, getUser().getId());
    Persistent<SessionData> persistentSession =
        PersistentFileFactory.getJsonFile(sessionFile, SessionData.class);

    persistentSession.set(sessionData, null);

    Persistent<User> persistentUser = Users.persistent(sessionData.userId);
    persistentUser.set(getUser(), null);
  }

  /**
   * Clear the local session and user without contacting the server.
   */
  @Override public void logOutLocally(String reason) {
    // Once the file is deleted, the next load finds nothing to restore.
    FileOperations.delete(sessionFile);

    // HAD_USER is recorded as "true" or "false" before the user is cleared below.
    analytics.log(AnalyticsService.LOG_OUT, AnalyticsService.REASON, reason,
        AnalyticsService.HAD_USER, String.valueOf(user != null));

    if (user != null) {
      Persistent<User> persistentUser = Users.persistent(user.getId());
      // Stores null in this user's persistent entry before the in-memory user is disposed.
      persistentUser.set(null, null);

      user.dispose();
      user = null;
    }

    userImage.clearImage();

    // Listeners run only after the user and sessionId are both cleared, so isLoggedIn is already
    // false inside afterLogout.
    sessionId = null;
    for (Listener listener : listeners) {
      listener.afterLogout();
    }

    analytics.setUserId(null);
    notificationManager.cancelAll();
    clearAppCaches();
  }

  /**
   * Clear app-specific caches.
   */
  protected abstract void clearAppCaches();

  @Override public void logOut(final CompletionListener callback) {
    // With no session, this does nothing, and the completion callback is not invoked.
    if (sessionId != null) {
      ErrorLoggingCallback<SimpleResponse> logOutCallback =
          new ErrorLoggingCallback<SimpleResponse>("Remote Logout");
      // Set before logOutLocally nulls sessionId, so the logout request can still obtain the old
      // ID through getSessionId. before() clears it on whatever outcome arrives.
      setTemporarySessionId(sessionId);
      accountService.logOut(new BeforeCallback<SimpleResponse>(logOutCallback) {
        @Override public void before() {
          setTemporarySessionId(null);
        }
      });
      // Local logout and the completion callback happen at once, without waiting for the server's
      // answer.
      logOutLocally("Normal logout");
      if (callback != null) {
        callback.onCompleted();
      }
    }
  }

  @Override public void logIn(String email, String password, Callback<SimpleResponse> uiCallback) {
    accountService.logIn(email, password, new SimpleResponseProxy<LoginResponse>(uiCallback) {
      @Override public void call(LoginResponse loginResponse) {
        // Set before the status request so that request can carry the new session.
        sessionId = loginResponse.getSessionId();
        // isLogin is true. Each override below nulls sessionId, so a login whose status call fails
        // through one of these paths leaves no half-open session.
        accountService.status(new StatusCallback(delegate(), true) {
          @Override public void unexpectedError(Throwable t) {
            sessionId = null;
            super.unexpectedError(t);
          }

          @Override public void serverError(String message, int statusCode) {
            sessionId = null;
            super.serverError(message, statusCode);
          }

          @Override public void networkError() {
            sessionId = null;
            super.networkError();
          }

          @Override public void sessionExpired() {
            sessionId = null;
            super.sessionExpired();
          }
        });
      }
    });
  }

  @Override public void logIn(String password, Callback<SimpleResponse> uiCallback) {
    // Needs a current user and reuses that user's email, so a null user throws
    // NullPointerException.
    logIn(getUser().getEmail(), password, uiCallback);
  }

}
