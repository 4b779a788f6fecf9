package com.squareup.logging;

import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.SquareApplication;
import com.squareup.log.HoptoadEntry;
import com.squareup.log.ServerLog;

/** A handler class that logs fatal errors before passing them to a default handler. */
public class SquareUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Fields are injected lazily on first crash via app.inject, not at construction.
     */
    @Inject AnalyticsService analytics;
    @Inject ServerLog serverLog;
    @Inject HoptoadEntry.Factory hoptoadEntryFactory;

    private final SquareApplication app;
    private final Thread.UncaughtExceptionHandler androidHandler;

    public SquareUncaughtExceptionHandler(SquareApplication app, Thread.UncaughtExceptionHandler handler) {
        this.app = app;
        this.androidHandler = handler;
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            String message = "Uncaught exception on thread " + thread.getName();
            SquareLog.warning(message, throwable);

            // serverLog alone stands for whether injection has happened; the other two fields are
            // assumed to have been filled at the same time.
            if (serverLog == null) {
                app.inject(this);
            }

            // Waits for the upload, as the default handler below ends the process.
            serverLog.logAndWait(hoptoadEntryFactory.create(message, throwable));

            analytics.log("evt_app_crashed",
                "exception_type", throwable.getClass().getName(),
                "error_message", throwable.getMessage());
        } catch (Throwable t) {
            // Don't crash in our crash handler.
        } finally {
            // Delegating last lets the default handler end the process after the crash has been
            // reported.
            if (androidHandler != null) {
                androidHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
