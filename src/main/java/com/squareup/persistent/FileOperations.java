package com.squareup.persistent;

import com.squareup.common.ThreadFactories;
import com.squareup.logging.SquareLog;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A common thread for file reads/writes.
 *
 * Synchronous operations occur on the thread making the request,
 * whereas asynchronous operations will execute on a separate file thread.
 */
public class FileOperations {

    private FileOperations() {
    }

    /**
     * Selects the executor on every call, so switching modes takes effect for later tasks
     * immediately.
     */
    private static boolean testMode = false;

    // Visible for testing.
    public static void setTestMode(boolean testMode) {
        FileOperations.testMode = testMode;
    }

    /**
     * Delete the file asynchronously on the common file thread.
     */
    public static void delete(final File file) {
        execute(new Runnable() {
            @Override
            public void run() {
                deleteSynchronous(file);
            }
        });
    }

    /**
     * Deletes the file synchronously on the current thread, logging a warning if the file could not be deleted.
     * If the file does not exist, this method is a no-op.
     */
    public static void deleteSynchronous(File file) {
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            SquareLog.warning("Failed to delete %s.", file);
        }
    }

    /**
     * Execute the runnable asynchronously on the common file thread.
     */
    public static void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    private static Executor getExecutor() {
        // In test mode tasks run through a SynchronousExecutor, so tests see file effects without
        // waiting on another thread.
        return testMode ? TestExecutorHolder.executor : ExecutorHolder.executor;
    }

    /**
     * Lazily creates the shared single-thread executor.
     */
    private static class ExecutorHolder {
        /**
         * One thread runs every task in order, so file operations submitted here never run
         * concurrently with each other.
         */
        final static Executor executor = Executors.newSingleThreadExecutor(
                ThreadFactories.named("SquareSettings"));
    }

    private static class TestExecutorHolder {
        final static Executor executor = new SynchronousExecutor();
    }
}
