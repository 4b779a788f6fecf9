/*
 * Tests a whole string against one pattern: no blank or '@' before the single '@', then
 * letter-or-digit labels each ending in a dot, then a letters-only top label.
 */
package com.squareup;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, an '@' and a dotted domain whose last label
 * has at least two letters. No blanks are allowed anywhere.
 */
public final class EmailValidator {
  private static final Pattern EMAIL =
      Pattern.compile("[^\\s@]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

  private EmailValidator() {
  }

  /** Returns true if {@code email} looks like {@code local@domain.tld}; false for null. */
  public static boolean isValid(CharSequence email) {
    return email != null && EMAIL.matcher(email).matches();
  }
}
