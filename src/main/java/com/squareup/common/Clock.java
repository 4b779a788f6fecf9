package com.squareup.common;

/**
 * Source of the current time.
 */
public interface Clock {
  /**
   * Default clock backed by the wall clock; tests can pass their own Clock to control time.
   */
  public static final Clock SYSTEM = new Clock() {
    public long getTimeMillis() {
      return System.currentTimeMillis();
    }
  };

  /**
   * @return elapsed time since epoch in milliseconds
   */
  long getTimeMillis();
}
