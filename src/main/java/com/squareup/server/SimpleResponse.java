/*
 * Holds an immutable success flag and an optional title and message; each shorter constructor
 * fills in what it is not given with false or null.
 */
package com.squareup.server;

/**
 * The envelope every server reply shares: whether the call succeeded and, when it did not, a title
 * and a message to show. Read from JSON with Gson, under the keys {@code success}, {@code title}
 * and {@code message}.
 *
 * <p>Not Serializable itself; subclasses that are keep the no-arg constructor accessible.
 */
public class SimpleResponse {
  private final boolean success;
  private final String title;
  private final String message;

  /** An unsuccessful response without title or message; the default when JSON leaves them out. */
  public SimpleResponse() {
    this(false, null, null);
  }

  /**
   * A response with the given outcome and no title or message.
   */
  public SimpleResponse(boolean success) {
    this(success, null, null);
  }

  public SimpleResponse(boolean success, String title, String message) {
    this.success = success;
    this.title = title;
    this.message = message;
  }

  /**
   * False unless a constructor or the JSON set it to true.
   */
  public boolean isSuccessful() {
    return success;
  }

  /** The title of the error to show; may be null. */
  public String getTitle() {
    return title;
  }

  /** The message to show; may be null. */
  public String getMessage() {
    return message;
  }
}
