package com.squareup.hoptoad;

/**
 * Sends uncaught exception details to <a href="http://hoptoadapp.com">hoptoadapp.com</a>.
 *
 */
public interface HoptoadNotifier {
  /**
   * Sends a notification to hoptoad of the specified error, with the provided message. If sending
   * the notification fails, it gets logged locally. Errors while sending are not propagated.
   */
  void send(String message, Throwable throwable);
}
