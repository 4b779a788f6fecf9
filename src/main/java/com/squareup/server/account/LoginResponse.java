/*
 * Carries the login result: SimpleResponse's success, title and message plus the session token.
 * mock() returns a success with a fixed token.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;

public class LoginResponse extends SimpleResponse {
  private final String session_token;

  public LoginResponse() {
    this(false, null, null, null);
  }

  public LoginResponse(boolean success, String title, String message, String sessionToken) {
    super(success, title, message);
    this.session_token = sessionToken;
  }

  public static LoginResponse mock() {
    return new LoginResponse(true, null, null, "session-token");
  }

  /**
   * Returns the session token under the name "session id".
   */
  public String getSessionId() {
    return session_token;
  }

  @Override public String toString() {
    return "LoginResponse{" +
        "success=" + isSuccessful() +
        ", session_token='" + session_token + '\'' +
        '}';
  }
}
