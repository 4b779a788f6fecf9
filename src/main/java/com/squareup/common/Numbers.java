/*
 * Thin wrapper over Integer.highestOneBit.
 */
package com.squareup.common;

/** Number helpers. */
public final class Numbers {
  private Numbers() {
  }

  /**
   * Rounds {@code n} down to a power of two, e.g. 3 gives 2 and 8 gives 8. Zero gives zero.
   */
  public static int highestOneBit(int n) {
    // A negative n gives Integer.MIN_VALUE, whose highest set bit is the sign bit.
    return Integer.highestOneBit(n);
  }
}
