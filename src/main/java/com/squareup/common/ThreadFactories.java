/*
 * Builds ThreadFactory instances that number their threads after a given prefix.
 */
package com.squareup.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread factories that give their threads recognizable names. */
public final class ThreadFactories {
  private ThreadFactories() {
  }

  /** Returns a factory whose threads are named {@code name-1}, {@code name-2} and so on. */
  public static ThreadFactory named(final String name) {
    return new ThreadFactory() {
      // Each factory has its own counter, so its first thread is 1; AtomicInteger keeps numbers
      // unique when threads are created concurrently.
      private final AtomicInteger count = new AtomicInteger();

      @Override public Thread newThread(Runnable runnable) {
        // A new Thread takes its daemon status and priority from the creating thread.
        return new Thread(runnable, name + "-" + count.incrementAndGet());
      }
    };
  }

  /** The same as {@link #named(String)}. */
  public static ThreadFactory namedThreadFactory(String name) {
    return named(name);
  }
}
