package com.squareup.common;

public class Ints {
  private Ints() {
  }

  /**
   * Returns the rounded quotient of {@code numerator} divided by {@code denominator}, rounding
   * half values upwards.
   *
   * @throws ArithmeticException if {@code denominator} is zero
   */
  public static int divideRounded(int numerator, int denominator) {
    // Adding half the denominator rounds up at .5, e.g. 7/2 gives 4; this holds for positive
    // denominators and can overflow near Integer.MAX_VALUE.
    return (numerator + (denominator >> 1)) / denominator;
  }

  public static boolean isOdd(int i) {
    return (i & 1) != 0;
  }

  /**
   * Returns the highest power of two that is not greater than the given int. It returns one
   * if the input is less than two.
   */
  public static int highestOneBit(int n) {
    int rightMostBit = 1;
    // For n at or above 2^30, i shifts to Integer.MIN_VALUE, which is not positive, so the loop
    // ends there.
    for (int i = 1; i > 0 && i <= n; i <<= 1) {
      rightMostBit = i;
    }
    return rightMostBit;
  }
}
