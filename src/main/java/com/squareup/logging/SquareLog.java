package com.squareup.logging;

import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.log.HoptoadEntry;
import com.squareup.log.ServerLog;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Application logging. Only errors are reported; the other levels are no-ops.
 */
public class SquareLog {

    // optional injections
    @Inject private static AnalyticsService analytics;
    /**
     * Static fields are injected only if static injection is requested for this class; until then
     * they stay null and error reporting skips them.
     */
    @Inject private static HoptoadEntry.Factory hoptoadEntryFactory;
    @Inject private static ServerLog serverLog;

    /**
     * Routes the named java.util.logging logger into debug(), so its records are dropped like all
     * non-error output.
     */
    private static void addLogger(String name) {
        Logger logger = Logger.getLogger(name);
        // FINE lets records down to that level reach the handler instead of being filtered by the
        // inherited level.
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                SquareLog.debug(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        LogManager.getLogManager().addLogger(logger);
    }

    /** No-op. */
    public static void verbose(Object message) {
    }

    /** No-op. */
    public static void verbose(String msg, Object... args) {
    }

    /** No-op. */
    public static void debug(Object message) {
    }

    /** No-op. */
    public static void debug(String msg, Object... args) {
    }

    /** No-op. */
    public static void info(Object message) {
    }

    /** No-op. */
    public static void info(String msg, Object... args) {
    }

    /** No-op. */
    public static void warning(String message, Throwable throwable) {
    }

    /** No-op. */
    public static void warning(String message) {
    }

    /** No-op. */
    public static void warning(Throwable throwable) {
    }

    /** No-op. */
    public static void warning(String message, Object... args) {
    }

    /**
     * Formats an error message and reports it together with a new Throwable carrying that message.
     */
    public static void error(String message, Object... args) {
        // The formatted message also becomes the Throwable's message, so the report carries a
        // stack trace from this call site.
        message = String.format(message, args);
        error(message, new Throwable(message));
    }

    /**
     * Reports a message and throwable to the server log and analytics, when they are available.
     */
    public static void error(String message, Throwable throwable) {
        // Both the server log and the entry factory are needed, so reporting to the server is
        // skipped unless both were injected.
        if (serverLog != null && hoptoadEntryFactory != null) {
            serverLog.log(hoptoadEntryFactory.create(message, throwable));
        }
        if (analytics != null) {
            analytics.log("evt_app_error",
                "error_message", message,
                "exception_type", throwable != null ? throwable.getClass().getName() : "null");
        }
    }

    /**
     * Reports a throwable, using its message or "no message".
     */
    public static void error(Throwable throwable) {
        // A null message is replaced so the reports never carry a null message.
        String message = throwable.getMessage();
        if (message == null) {
            message = "no message";
        }
        error(message, throwable);
    }
}
