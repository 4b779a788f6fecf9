/*
 * Measures startup time from the moment this class loads. It logs the elapsed milliseconds once
 * after the injector is created and once after the first draw. Static boolean flags limit each log
 * to at most once per process.
 */
package com.squareup;

import android.os.Debug;

import com.squareup.logging.SquareLog;

import java.io.File;
import java.io.IOException;

public class StartupProfiler {
    private static final long START_TIME;

    private static final boolean TRACE = false;

    private static boolean injectorCreated;
    private static boolean drawnOnce = false;

    static {
        // Captured when the class first initializes, for example on the first beforeStart() call.
        START_TIME = System.currentTimeMillis();
    }

    public static void beforeStart() {
    }

    public static void maybeTrace(String packageName) {
    }

    public static void afterInjectorCreation(String packageName) {
        // A null packageName skips the log and leaves the flag unset, so a later call can still
        // log.
        if (!injectorCreated && packageName != null) {
            injectorCreated = true;

            SquareLog.info("Created injector in %dms.", System.currentTimeMillis() - START_TIME);
        }
    }

    private static void startTracing(String packageName, String fileName) {
        File tracesFile = new File("/data/data/" + packageName + "/" + fileName +".trace");
        if (!tracesFile.exists()) {
            try {
                tracesFile.createNewFile();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Runtime.getRuntime().exec("chmod 777 "  + tracesFile);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Debug.startMethodTracing(tracesFile.getPath(), 32 * 1000 * 1000);
    }

    public static void finishedDrawing() {
        if (!drawnOnce) {
            drawnOnce = true;
            long now = System.currentTimeMillis();
            // For example, with the class loaded at 1000 and the first draw at 3500, this logs
            // "Startup time: 2500ms".
            long duration = now - START_TIME;
            SquareLog.info("Startup time: " + duration + "ms");
        }
    }
}
