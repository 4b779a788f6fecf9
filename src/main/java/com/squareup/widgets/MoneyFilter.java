/*
 * Rewrites each edit of a money field by keeping only its digits, reading them as one whole number
 * and returning that number formatted through Amount. When there are too many digits, the value
 * does not fit in an int, or the result is longer than the editor's maximum length, it returns the
 * old text instead. stripText turns the displayed text back into a plain digit string.
 */
package com.squareup.widgets;

import com.squareup.Amount;

/**
 * Formats text as money while the user types.
 */
public class MoneyFilter implements SquareEditor.TextFilter {
  public static final String ALLOWED_CHARACTERS = Amount.getCurrencySymbol() + "0123456789.,";

  private final SquareEditor editor;
  /**
   * The number of digits in Integer.MAX_VALUE (2147483647), which is 10.
   */
  private static final int MAX_CHARACTERS = Integer.toString(Integer.MAX_VALUE).length();

  public MoneyFilter(SquareEditor editor) {
    this.editor = editor;
  }

  @Override public String preUpdate(String oldText, String newText) {
    StringBuilder builder = new StringBuilder();
    int numAppended = 0;
    if (newText != null) {
      for (char ch : newText.toCharArray()) {
        if (Character.isDigit(ch)) {
          builder.append(ch);
          // An 11th digit rejects the whole edit at once, before any parsing.
          if (++numAppended > MAX_CHARACTERS) {
            return oldText;
          }
        }
      }
    }

    // Text that holds no digits at all, such as an empty string or null, becomes the formatted
    // zero amount.
    if (numAppended == 0) {
      return Amount.ZERO.getFormatted();
    }

    // The value is parsed as a long because ten digits such as 9999999999 can go past the int
    // range. Such values are caught by the next check.
    long longValue = Long.parseLong(builder.toString());
    if (longValue > Integer.MAX_VALUE) {
      return oldText;
    }

    String formatted = Amount.of((int) longValue).getFormatted();

    int maxLength = editor.getMaxLength();
    if (maxLength > 0 && formatted.length() > maxLength) {
      return oldText;
    }

    return formatted;
  }

  @Override public String stripText(String src) {
    return (src == null || src.length() == 0) ? "0"
        : Integer.toString(Amount.parseDigits(src).getCents());
  }
}
