package com.squareup.card;

import java.util.Calendar;

public class ExpiryValidator {
  public static final int YEAR_WINDOW = 20;

  private static final ExpiryValidator INSTANCE = new ExpiryValidator();

  ExpiryValidator() {
  }

  private int toFullYear(String shortYearStr, int currentFullYear) {
    int fullYear = Integer.parseInt(shortYearStr) + 2000;
    // Two digit years count as 20xx unless that is 20 or more years ahead: in 2030, "49" gives
    // 2049 but "50" gives 1950.
    if (fullYear >= currentFullYear + YEAR_WINDOW) {
      fullYear -= 100;
    }
    return fullYear;
  }

  /**
   * Checks a YYMM expiry string.
   * @param expiry 4-character numeric string.
   * @return true if and only if it represents the current month or a later one.
   */
  public static boolean isValidExpiryCode(String expiry) {
    // The expiry is read as YYMM: "2503" is year 25, month 3.
    return expiry != null && expiry.length() == 4 && isValidExpiry(
        expiry.substring(0, 2), expiry.substring(2));
  }

  /**
   * @param yearString 2-character year, read as 20xx unless that is {@link #YEAR_WINDOW} or
   * more years ahead, then as 19xx.
   * @param monthString One-based month string.
   * @return true if and only if the given expiry lies in the current month or later.
   */
  public static boolean isValidExpiry(String yearString, String monthString) {
    return INSTANCE.checkExpiry(yearString, monthString);
  }

  /**
   * @return a {@link Calendar} referring to today, injectable to override the definition of today.
   */
  protected Calendar getCalendar() {
    return Calendar.getInstance();
  }

  boolean checkExpiry(String yearString, String monthString) {
    if (monthString == null || yearString == null) {
      return false;
    }

    try {
      Calendar today = getCalendar();
      int todayYear = today.get(Calendar.YEAR);
      int todayMonth = today.get(Calendar.MONTH);

      int expYear = toFullYear(yearString, todayYear);
      int expMonth = Integer.parseInt(monthString) - 1;
      if (expMonth < 0 || expMonth > 11) {
        return false;
      }

      // Returns true only when the expiry month is not yet past; the current month itself gives
      // true.
      return expYear > todayYear || (expYear == todayYear && expMonth >= todayMonth);
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
