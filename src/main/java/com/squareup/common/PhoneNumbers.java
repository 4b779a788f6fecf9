/*
 * Validates and formats North American numbers of ten digits, not counting an optional leading
 * country code 1. Both isValid and format work on the digits left after stripNonDigits, so spaces,
 * dashes and parentheses in the input do not count toward length.
 */
package com.squareup.common;

import com.squareup.util.Strings;

/**
 * Utility class for doing various kinds of things with phone numbers.
 */
public class PhoneNumbers {
  private static final int NANP_LENGTH = 10; // excluding country code
  private static final String COUNTRY_CODE = "1";

  private static final char COUNTRY_CODE_CHAR = '1';

  private static boolean isValidLeadingDigit(char ch) {
    return ch >= '2' && ch <= '9';
  }

  /**
   * Checks the first digit of the area code and of the exchange. Input too short to reach position
   * 3 skips that check, so lenient validation accepts partial input such as "41".
   */
  private static boolean hasValidPrefixDigits(CharSequence digits) {
    return (digits.length() == 0 || isValidLeadingDigit(digits.charAt(0)))
        && (digits.length() < 4 || isValidLeadingDigit(digits.charAt(3)));
  }

  private static boolean isLongerThanTen(String digits) {
    return digits.length() > NANP_LENGTH;
  }

  /**
   *
   * @param lenient whether to accept lengths other than ten digits
   */
  public static boolean isValid(String number, boolean lenient) {
    if (number == null) {
      return false;
    }
    CharSequence digits = stripNonDigits(number);
    int n = digits.length();
    if (n > 0) {
      if (isCountryCodeDigit(digits.charAt(0))) {
        digits = digits.subSequence(1, n);
        n--;
      }
      // For example, "1 (415) 555-1234" strips to "14155551234" and drops the country code,
      // leaving ten digits with 4 at position 0 and 5 at position 3, so it passes.
      return (n == NANP_LENGTH || lenient) && hasValidPrefixDigits(digits);
    }
    return false;
  }

  private static String truncateToTen(String digits) {
    return digits.substring(0, NANP_LENGTH);
  }

  private static String truncateIfNeeded(String digits, boolean lenient) {
    return lenient && isLongerThanTen(digits) ? truncateToTen(digits) : digits;
  }

  private static boolean isCountryCodeDigit(char ch) {
    return COUNTRY_CODE_CHAR == ch;
  }

  private static String formatExchange(String rest) {
    return rest.length() >= 3 ? rest.substring(0, 3) + "-" + rest.substring(3) : rest;
  }

  private static String formatAreaGroup(String rest) {
    return rest.substring(0, 3) + ") " + formatExchange(rest.substring(3));
  }

  public static String format(String number, boolean lenient) {
    if (number == null) {
      return null;
    }
    if (Strings.isBlank(number)) {
      return "";
    }
    number = number.trim();
    // Text that fails even lenient validation comes back as typed, cut to its first ten characters
    // when lenient.
    if (!isValid(number, true)) {
      return truncateIfNeeded(number, lenient);
    } else {
      String prefix = "";
      // Formatting works on the digits of the trimmed text, so punctuation already in the input is
      // replaced, e.g. "4155551234" becomes "(415) 555-1234".
      String digits = stripNonDigits(number);
      // Validation rejects a 1 in the area-code position, so a leading 1 here can only be the
      // country code.
      if (digits.startsWith(COUNTRY_CODE)) {
        prefix = COUNTRY_CODE + " ";
        digits = digits.substring(COUNTRY_CODE.length());
      }
      if (isLongerThanTen(digits)) {
        if (!lenient) {
          return number; // quietly ignore
        } else {
          digits = truncateToTen(digits);
        }
      }
      // Partial input is formatted as far as it goes: "41555" gives "(415) 55", and two or fewer
      // digits give just "(" followed by the digits.
      String rest = digits.length() >= 3 ? formatAreaGroup(digits) : digits;
      return prefix + "(" + rest;
    }
  }

  public static String stripNonDigits(String s) {
    return s == null ? null : s.replaceAll("\\D", "");
  }

  public static boolean isValidStrict(String number) {
    return isValid(number, false);
  }

  public static String formatLenient(String number) {
    return format(number, true);
  }
}
