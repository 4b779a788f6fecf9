/*
 * Reply to posted quiz answers, adding to SimpleResponse's fields a flag for whether the quiz
 * timed out. The defaults are false and null.
 */
package com.squareup.server.activation;

import com.squareup.server.SimpleResponse;

public class AnswersResponse extends SimpleResponse {
  private final boolean timed_out;

  public AnswersResponse() {
    this(false, null, null, false);
  }

  public AnswersResponse(boolean success, String title, String message, boolean timed_out) {
    super(success, title, message);
    this.timed_out = timed_out;
  }

  public boolean isTimedOut() {
    return timed_out;
  }
}
