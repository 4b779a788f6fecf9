/*
 * Builds JSON and string persistent files, passing each the statically injected health monitor.
 */
package com.squareup.persistent;

import com.google.inject.Inject;
import com.squareup.health.HealthMonitor;

import java.io.File;

/** Creates persistent files with the injected health monitor. */
public class PersistentFileFactory {

    /**
     * Read at each call, so files made before injection receive a null monitor.
     */
    @Inject private static HealthMonitor monitor;

    public static <T> JsonFile<T> getJsonFile(File file, Class<? extends T> type) {
        return new JsonFile<T>(file, type, monitor);
    }

    public static StringFile getStringFile(File file) {
        return new StringFile(file, monitor);
    }

}
