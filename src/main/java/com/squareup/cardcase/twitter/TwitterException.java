/*
 * A checked exception that carries a failed Twitter reply's HTTP status beside its message, so
 * callers can branch on getResponseCode.
 */
package com.squareup.cardcase.twitter;

/**
 * A Twitter reply with a status other than 200. The message is the error body of the reply.
 */
public class TwitterException extends Exception {
  private static final long serialVersionUID = 1L;

  private final int responseCode;

  public TwitterException(String message, int responseCode) {
    super(message);
    this.responseCode = responseCode;
  }

  /** The HTTP status of the reply. */
  public int getResponseCode() {
    return responseCode;
  }
}
