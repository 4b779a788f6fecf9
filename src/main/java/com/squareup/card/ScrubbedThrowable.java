/*
 * Throwable holding only a message; CardNumberScrubber builds chains of these around rewritten
 * messages.
 */
package com.squareup.card;

class ScrubbedThrowable extends Throwable {

  ScrubbedThrowable(String message) {
    super(message);
  }
}
