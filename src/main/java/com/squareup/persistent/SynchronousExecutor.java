/*
 * An Executor whose execute returns only after the task has run to completion on the caller's
 * thread.
 */
package com.squareup.persistent;

import java.util.concurrent.Executor;

/** Runs each task at once on the calling thread; FileOperations uses it in test mode. */
class SynchronousExecutor implements Executor {
    @Override public void execute(Runnable runnable) {
        runnable.run();
    }
}
