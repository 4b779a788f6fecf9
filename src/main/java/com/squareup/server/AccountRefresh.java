package com.squareup.server;

import com.squareup.server.account.AccountStatusResponse;

/** Used for cases where we want to refresh local copies of the User object. */
public interface AccountRefresh {

  /**
   * Callers pass the account status whose user fields replace the local copy's.
   */
  void refresh(AccountStatusResponse status);
}
