/*
 * Captures diagnostics for a failed file access. It records the blocked file's permission and type
 * flags, the root cause's stack trace, the ApplicationInfo dump, and names for the app and process
 * uids. It also stores the output of shell commands run in the app's data directory. Everything is
 * gathered eagerly in the constructor, and the plain fields carry the result. DefaultHealthMonitor
 * wraps the object in a GsonEntry for the server log.
 */
package com.squareup.health;

import android.content.Context;
import android.util.StringBuilderPrinter;

import com.squareup.common.Streams;
import com.squareup.logging.SquareLog;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class FilesystemIssue {
    /**
     * Initial capacity for the text buffers; they grow past it if the output is longer.
     */
    private static final int DEFAULT_OUTPUT_SIZE = 1024;

    boolean canRead;
    boolean canWrite;
    boolean isHidden;
    boolean isDirectory;
    String absolutePath;
    String message;
    String stackTrace;

    String directoryListing;
    String diskFree;

    String applicationInfo;
    int processUid;
    String nameForAppUid;
    String nameForProcessUid;

    public FilesystemIssue(File blocked, String message, Throwable rootCause,
            Context context) {
        this.message = message;
        canRead = blocked.canRead();
        canWrite = blocked.canWrite();
        isHidden = blocked.isHidden();
        isDirectory = blocked.isDirectory();
        absolutePath = blocked.getAbsolutePath();
        // rootCause must be non-null, since gatherStackTrace calls printStackTrace on it directly.
        stackTrace = gatherStackTrace(rootCause);

        applicationInfo = gatherApplicationInfo(context);
        processUid = android.os.Process.myUid();
        // Both the uid in ApplicationInfo and the running process uid are resolved to names, so
        // any difference between them appears in the report.
        int appUid = context.getApplicationInfo().uid;
        nameForAppUid = context.getPackageManager().getNameForUid(appUid);
        nameForProcessUid = context.getPackageManager().getNameForUid(processUid);

        File dataDir = new File(context.getApplicationInfo().dataDir);
        directoryListing = gatherDirectoryListing(dataDir);
        diskFree = gatherDiskFreeInfo(dataDir);
    }

    private static String gatherApplicationInfo(Context context) {
        StringBuilder builder = new StringBuilder(DEFAULT_OUTPUT_SIZE);
        // An empty prefix makes the dump's lines start without indentation.
        context.getApplicationInfo().dump(new StringBuilderPrinter(builder), "");
        return builder.toString();
    }

    private static String gatherStackTrace(Throwable t) {
        StringWriter sw = new StringWriter(DEFAULT_OUTPUT_SIZE);
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    private static String gatherDirectoryListing(File dataDir) {
        // A recursive long listing that includes hidden entries, run with the data directory as
        // the working directory.
        return runCommand(dataDir, "ls", "-a", "-l", "-R");
    }

    private static String gatherDiskFreeInfo(File dataDir) {
        return runCommand(dataDir, "df");
    }

    private static String runCommand(File workingDir, String... command) {
        String result;
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workingDir)
                .redirectErrorStream(true); // so we merge err-input stream
        try {
            Process process = builder.start();
            InputStream is = process.getInputStream();
            // Reads the merged output until end of stream and returns it as the result.
            result = Streams.readToString(is);
        } catch (Exception e) {
            SquareLog.error(e);
            // Arrays.toString renders the command as a bracketed list, for example [df].
            result = "unable to run command " + Arrays.toString(command) + "; got " + e.getMessage();
        }
        return result;
    }
}
