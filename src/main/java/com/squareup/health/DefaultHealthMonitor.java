/*
 * Handles file exceptions that look like filesystem problems. It sends a FilesystemIssue snapshot
 * to the server log, records an analytics event with the root cause's class name, and starts a
 * prompt that can offer to open the app's market listing. Other exceptions are left unhandled and
 * reported as false. Once an issue is handled, a flag stays set for the life of this instance and
 * is reported by isFilesystemIssuePresent.
 */
package com.squareup.health;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.Application;
import com.squareup.Intents;
import com.squareup.core.R;
import com.squareup.log.GsonEntry;
import com.squareup.log.ServerLog;
import com.squareup.logging.SquareLog;
import com.squareup.ui.Action;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.PromptActivity;
import com.squareup.ui.SquareActivity;

import java.io.File;

public class DefaultHealthMonitor implements HealthMonitor {
    @Inject @Application Context context;
    @Inject ServerLog serverLog;
    @Inject CoreWorkflow workflow;
    @Inject AnalyticsService analytics;

    private boolean filesystemIssuePresent;

    @Override public boolean handleFileException(SquareFileException sfe) {
        boolean result;
        // The exception counts as a filesystem issue when its root-cause message matches a known
        // filesystem error, or when the file cannot currently be read or written.
        if (sfe.isFilesystemIssue()) {
            handleFileSystemIssue(sfe.getFile(), sfe.getMessage(), sfe.getCause());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void handleFileSystemIssue(File file, String message, Throwable rootCause) {
        // rootCause is non-null here because isFilesystemIssue has already read
        // getCause().getMessage() without a check.
        SquareLog.warning("Detected a filesystem error; sending to log/create. message=" + message, rootCause);
        GsonEntry logEntry = new GsonEntry(
                new FilesystemIssue(file, message, rootCause, context), "filesystem-error");
        serverLog.log(logEntry);
        analytics.log("evt_filesystem_error", "exception-class", rootCause.getClass().getName());
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent marketIntent = Intents.getMarketIntent(context);
        // The app's label resource supplies the name shown in both the heading and the message.
        String appName = context.getString(appInfo.labelRes);
        PromptActivity.Builder builder = new PromptActivity.Builder()
                .setHeading(R.string.filesystem_error_title, appName)
                .setMessage(R.string.filesystem_error_text, appName);
        // The yes action is added only when some activity can handle the market intent; otherwise
        // the prompt has no such button.
        if (Intents.isIntentAvailable(marketIntent, context)) {
            builder.setYesAction(R.string.filesystem_error_button, new LaunchMarketAction());
        }
        Intent promptIntent = builder
                .buildIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(promptIntent);
        SquareLog.warning("Started FS Error PromptActivity");

        // Flag the issue; reported by isFilesystemIssuePresent()
        filesystemIssuePresent = true;
    }

    /**
     * Opens the market intent from the given activity, then shows a long toast naming the app.
     */
    private static final class LaunchMarketAction implements Action<SquareActivity> {
        private static final long serialVersionUID = 1L;

        @Override public void execute(SquareActivity screen) {
            ApplicationInfo appInfo = screen.getApplicationInfo();
            Intent marketIntent = Intents.getMarketIntent(screen);
            screen.startExternalActivity(marketIntent);
            String appName = screen.getString(appInfo.labelRes);
            String displayText = screen.getString(R.string.filesystem_error_toast, appName);
            Toast.makeText(screen, displayText, Toast.LENGTH_LONG).show();
        }

    }

    @Override public boolean isFilesystemIssuePresent() {
        return filesystemIssuePresent;
    }
}
