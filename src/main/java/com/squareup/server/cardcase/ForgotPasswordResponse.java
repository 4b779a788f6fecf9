package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;

/** Response to a forgotten password request. */
public class ForgotPasswordResponse extends SimpleResponse {
  /**
   * Overrides the inherited success flag, so callers cannot detect failure through this check.
   */
  @Override public boolean isSuccessful() {
    // Always reports success.
    return true;
  }
}
