/*
 * Holds one static helper that rounds integer division to nearest.
 */
package com.squareup.common;

/** Integer arithmetic helpers. */
public final class IntMath {
  private IntMath() {
  }

  /**
   * Returns {@code dividend / divisor} rounded to the nearest integer, halves away from zero, so
   * 7 / 2 gives 4 and -7 / 2 gives -4.
   *
   * @throws ArithmeticException if {@code divisor} is zero
   */
  public static int divideRounded(int dividend, int divisor) {
    int quotient = dividend / divisor;
    int remainder = dividend % divisor;
    // Longs keep the doubled remainder and the magnitude of Integer.MIN_VALUE from overflowing.
    if (2L * Math.abs((long) remainder) >= Math.abs((long) divisor)) {
      // A negative xor means the signs differ, so the step goes away from zero: -7 / 2 gives
      // quotient -3 and remainder -1, 2 >= 2 holds, and -1 is added.
      quotient += (dividend ^ divisor) < 0 ? -1 : 1;
    }
    return quotient;
  }
}
