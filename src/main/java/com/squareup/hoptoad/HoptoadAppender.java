package com.squareup.hoptoad;

import com.google.inject.Inject;

import javax.annotation.Nullable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * An appender that, when configured, feeds log messages into a Hoptoad
 * notifier's {@link HoptoadNotifier#send(String, Throwable)} method.
 * <p>
 * This is basically a thin wrapper class to reduce the effort needed for
 * projects that use log4j to inject a {@link HoptoadNotifier} and then
 * configure their log4j properties file with the following snippet:
 *
 * <pre>
 * log4j.appender.hoptoad=com.squareup.hoptoad.HoptoadAppender
 * log4j.appender.hoptoad.Threshold=WARN
 *
 * log4j.logger.com.square=INFO
 *
 * log4j.logger.org.apache=ERROR
 *
 * log4j.rootLogger=INFO, stdout, hoptoad
 * </pre>
 *
 * Note in the example above the separate @code{Threshold} for the appender, so
 * that the remote {@link HoptoadNotifier} is only used for high priority
 * messages like Warnings and Errors, while other log output is sent to stdout
 * and possibly to disk (depending on configuration of course).
 *
 *
 */
public class HoptoadAppender extends AppenderSkeleton {
  private static final Logger logger = Logger.getLogger(HoptoadAppender.class);

  private final HoptoadNotifier notifier;

  /**
   * Inject the {@link HoptoadNotifier} we will send the log message to.
   */
  @Inject
  HoptoadAppender(@Nullable HoptoadNotifier notifier) {
    this.notifier = notifier;
    if(notifier == null) {
      logger.warn("Hoptoad notifier is not set");
    }

    // The default threshold is ERROR, so only ERROR and FATAL events reach append; a Threshold set
    // in the log4j properties applies afterwards and overrides it.
    setThreshold(Level.ERROR);
  }

  public boolean isEnabled() {
    return notifier != null;
  }

  @Override protected void append(LoggingEvent event) {
    // With no notifier injected every event is dropped here silently; the constructor already
    // logged the warning once.
    if (isEnabled()) {
      ThrowableInformation throwableInformation = event.getThrowableInformation();
      // Events logged without an exception still get a Throwable, so a stack trace (of this call
      // site) is always sent.
      Throwable throwable = (throwableInformation == null)
          ? new Throwable("No stack trace provided..")
          : throwableInformation.getThrowable();

      // String.valueOf turns a null message into the text "null" rather than failing.
      notifier.send(String.valueOf(event.getMessage()), throwable);
    }
  }

  /**
   * Nothing to release; the notifier is shared and not owned by this appender.
   */
  public void close() {
  }

  public boolean requiresLayout() {
    return false;
  }
}
