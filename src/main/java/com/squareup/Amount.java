package com.squareup;

import com.squareup.android.Money;
import com.squareup.common.IntMath;

import java.io.Serializable;

/**
 * A price denominated in US Dollars.
 */
public class Amount implements Comparable<Amount>, Serializable {
  /**
   * ZERO is shared; of(0) always returns it.
   */
  public static final Amount ZERO = new Amount(0);

  /** Hard-coded currency code. */
  public static final String CURRENCY_CODE = "USD";

  private static final long serialVersionUID = 0L;

  /**
   * Cents are an int, so sums and products can overflow with no check.
   */
  private final int cents;

  // Cached formatted strings.
  private transient volatile String decimalCache;
  /**
   * The caches may be computed twice by racing threads, but always to the same string.
   */
  private transient volatile String formattedCache;
  private transient volatile String wholeCache;

  public Amount() {
    this(0);
  }

  public Amount(int cents) {
    this.cents = cents;
  }

  /** Adds the given {@code price} to this price. */
  public Amount add(Amount price) {
    return of(this.cents + price.cents);
  }

  /** Returns true if exactly this price equals the given {@code price}. */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Amount)) return false;

    Amount amount = (Amount) o;

    return cents == amount.cents;
  }

  /**
   * Returns a formatted dollar string with commas and the dollar sign, e.g.
   * "$1,234,567.89".
   */
  public String getFormatted() {
    if (formattedCache != null) return formattedCache;
    String result = formatWithCommas(cents);
    formattedCache = result;
    return result;
  }

  @Override public int hashCode() {
    return cents;
  }

  /** Returns true if price is greater than {@code price}. */
  public boolean isGreaterThan(Amount price) {
    return cents > price.cents;
  }

  /** Returns true if price is less than {@code price}. */
  public boolean isLessThan(Amount price) {
    return cents < price.cents;
  }

  /**
   * Multiplies this price by the given factor and divides by 100, rounded.
   */
  public Amount multiply(int basisPoints) {
    // basisPoints is divided by 100 here, so 150 turns 1000 cents into 1500; cents*basisPoints can
    // overflow.
    int weighted = cents * basisPoints;
    return of(IntMath.divideRounded(weighted, 100));
  }

  /** Returns the larger of the two given prices. */
  public static Amount max(Amount first, Amount second) {
    if (first.cents > second.cents) {
      return first;
    }
    return second;
  }

  /** Returns the smaller of the two given prices. */
  public static Amount min(Amount first, Amount second) {
    if (first.cents < second.cents) {
      return first;
    }
    return second;
  }

  /**
   * Returns the formatted dollar string, without the cents when they are
   * zero, e.g. "$123".
   */
  public String getWholeString() {
    if (wholeCache != null) return wholeCache;
    String result = formatWithoutCents();
    wholeCache = result;
    return result;
  }

  private String formatWithoutCents() {
    String formatted = getFormatted();
    if (formatted.endsWith(".00")) {
      return formatted.substring(0, formatted.length() - 3);
    }
    return formatted;
  }

  /** Returns true if price is greater than or equal to {@code price}. */
  public boolean isAtLeast(Amount price) {
    return cents >= price.cents;
  }

  /** Returns this price minus the given {@code price}. */
  public Amount subtract(Amount price) {
    return of(cents - price.cents);
  }

  /**
   * Returns, as a percentage, what fraction this price is of the given
   * {@code price}, rounded to the nearest integer.
   */
  public int percentOf(Amount price) {
    // A zero argument makes this divide by zero.
    return IntMath.divideRounded(cents * 100, price.cents);
  }

  @Override
  public String toString() {
    return getDecimalString();
  }

  /** Returns a sting with the decimal point, but no dollar sign. */
  public String getDecimalString() {
    if (decimalCache != null) return decimalCache;
    String result = formatDecimal(cents);
    decimalCache = result;
    return result;
  }

  /**
   * Returns a formatted dollar string with the dollar sign, commas and decimal
   * point, e.g. "$1,234,567.89".
   */
  private static String formatWithCommas(int cents) {
    String signPrefix = "";
    if (cents < 0) {
      cents = -cents;
      signPrefix = "-";
    }
    String value = formatDecimal(cents);
    int length = value.length();
    // Room for the sign, symbol, digits and one comma per three dollar digits.
    StringBuilder result = new StringBuilder(
        signPrefix.length() + 1 + length + (length - 4) / 3);
    result.append(signPrefix).append(getCurrencySymbol());
    // n is the number of dollar digits, so commas go every three of them from the right; 123456789
    // gives "$1,234,567.89".
    for (int i = 0, n = length - 6; i < length; i++) {
      if (i > 0 && i <= n && (n - i) % 3 == 0) {
        result.append(',');
      }
      result.append(value.charAt(i));
    }
    return result.toString();
  }

  /**
   * Returns a decimal string (with the decimal point, but no dollar
   * sign). The returned string always contains two-digits to the right
   * of the decimal point, e.g. "123.45".
   */
  private static String formatDecimal(int cents) {
    String negative = "";
    if (cents < 0) {
      negative = "-";
      cents = -cents;
    }
    String result;
    if (cents < 10) {
      // Pads small values: 5 becomes "0.05" and 42 becomes "0.42".
      result = negative + "0.0" + cents;
    } else if (cents < 100) {
      result = negative + "0." + cents;
    } else {
      int dollar = cents / 100;
      int pennies = cents % 100;
      StringBuilder sb = new StringBuilder();
      sb.append(negative);
      sb.append(dollar);
      sb.append('.');
      if (pennies < 10) {
        sb.append('0');
      }
      sb.append(pennies);
      result = sb.toString();
    }
    return result;
  }

  public static String getCurrencySymbol() {
    return "$";
  }

  /**
   * Round this up to the nearest dollar.
   */
  public Amount roundUpToDollar() {
    // Negative values with cents move toward positive: -150 becomes -100.
    return (cents % 100 != 0) ? of(cents - cents % 100 + 100) : this;
  }

  public int getCents() {
    return cents;
  }

  @Override
  public int compareTo(Amount another) {
    if (cents > another.cents) return 1;
    if (cents < another.cents) return -1;
    return 0;
  }

  /**
   * Given a string of digits (such as those passed by the virtual keyboard), intuit the dollar
   * amount represented by those digits.
   */
  public static Amount parseDigits(CharSequence digits) {
    StringBuilder sb = new StringBuilder();
    int length = digits.length();
    // n counts kept characters, so a minus sign is kept only before the first digit.
    for (int i = 0, n = 0; i < length; i++) {
      char digit = digits.charAt(i);
      boolean isDigit = '0' <= digit && digit <= '9';
      boolean isNegativeSign = n == 0 && digit == '-';
      if (isDigit || isNegativeSign) {
        n++;
        sb.append(digit);
      }
    }
    if (sb.length() == 1 && sb.charAt(0) == '-') return ZERO;
    return parseDollars(sb.toString());
  }

  /**
   * Parses a string of digits as an amount in cents, keeping at most its first ten characters,
   * or nine when ten would overflow an int.
   */
  public static Amount parseDollars(String digits) {
    int len = digits.length();
    if (len == 0) return ZERO;
    // Digits after the tenth are dropped; "123456789012" keeps "1234567890".
    long cents = Long.parseLong(digits.substring(0, Math.min(len, 10)));
    int maxCents = Integer.MAX_VALUE;
    // A ten-digit value above Integer.MAX_VALUE keeps only nine digits.
    if (cents > maxCents) cents = Long.parseLong(digits.substring(0, 9));
    return Amount.of((int) cents);
  }

  /**
   * Converts a {@link Money} to an {@link Amount}, truncating its amount to an int.
   */
  public static Amount fromMoney(Money money) {
    // The money amount is cast straight to an int, so large values wrap.
    int lestCurrencyUnits = (int) money.amount();
    return new Amount(lestCurrencyUnits);
  }

  public static Amount of(int cents) {
    return cents == 0 ? ZERO : new Amount(cents);
  }
}
