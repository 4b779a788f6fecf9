/*
 * Applies the Luhn mod-10 check from the right end: alternate digits starting one before the last
 * are doubled and reduced to their digit sum, and the rest are added as is.
 */
package com.squareup.card;

/**
 * Computes whether a card number is valid according to the Luhn check.
 */
public class LuhnChecker {
  public static boolean isValid(CharSequence cardNumberNoSpaces) {
    int len = cardNumberNoSpaces.length();
    int sum1 = 0;
    int sum2 = 0;
    for (int i = len - 2; i >= 0; i -= 2) {
      int digit = cardNumberNoSpaces.charAt(i);
      if (digit < '0' || digit > '9') {
        return false;
      }
      digit = digit - '0';
      digit = digit << 1;
      if (digit > 9) {
        // Same as subtracting 9, so 7 doubles to 14 and becomes 5.
        digit = digit + 1;
        digit = digit - 10;
      }
      sum1 += digit;
    }
    for (int i = len - 1; i >= 0; i -= 2) {
      sum2 += cardNumberNoSpaces.charAt(i) - '0';
    }
    return (sum1 + sum2) % 10 == 0;
  }
}
