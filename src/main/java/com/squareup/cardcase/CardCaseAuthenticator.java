/*
 * Keeps the signed-in user's Card Case state in step with each account status response. On a user
 * change it adopts the new user and cleans up persisted files; it then refreshes the user, account
 * and notifier settings, opens the user's queues, notifies listeners and saves. Clearing app
 * caches empties the card sync manager's memory cache.
 */
package com.squareup.cardcase;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.AbstractAuthenticator;
import com.squareup.Cleanup;
import com.squareup.Data;
import com.squareup.VersionCode;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.ui.CoreWorkflow;
import com.squareup.user.Account;
import com.squareup.user.Notifier;
import com.squareup.user.Queues;

import java.io.File;
import java.io.IOException;

/**
 * Authenticator that refreshes card case related state in the user and notification settings.
 */
@Singleton
public class CardCaseAuthenticator extends AbstractAuthenticator {

  @Inject @VersionCode private int versionCode;
  @Inject private Cleanup cleanup;
  @Inject private CardSyncManager cardSyncManager;

  @Inject CardCaseAuthenticator(@Data File dataDirectory, AccountService accountService,
      CoreWorkflow screenRouter) {
    super(dataDirectory, accountService, screenRouter);
  }

  @Override protected void updateUser(boolean userChanged, AccountStatusResponse accountStatus)
      throws IOException {
    if (userChanged) {
      user = accountStatus.getUser();

      // Clean up persistent files for the new user.
      cleanup.performCleanup(user);
    }

    // With no user nothing is refreshed, notified or saved; a null status still opens queues and
    // saves for an existing user.
    if (user != null) {
      if (accountStatus != null) {
        user.refresh(accountStatus);
        Account.forUser(user).refresh(accountStatus);
        Notifier.forUser(user, versionCode).refresh(accountStatus);
      }
      Queues.forUser(user).openQueues();
      notifyListeners(userChanged);
      save();
    }
  }

  @Override protected void clearAppCaches() {
    cardSyncManager.clearCache();
  }
}
