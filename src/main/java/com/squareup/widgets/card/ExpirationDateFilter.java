/*
 * Reformats each proposed edit of an expiration field: it keeps at most four digits, drops every
 * other character, and puts a slash after the month once two digits exist. For example, "1225" and
 * "12-25" both become "12/25". stripText removes only the slash.
 */
package com.squareup.widgets.card;

import com.squareup.widgets.SquareEditor;

/** Formats up to four expiration digits as "MM/YY". */
public class ExpirationDateFilter implements SquareEditor.TextFilter {
  private static final int MAX_DIGITS = 4;

  @Override public String preUpdate(String currentText, String proposedText) {
    // Deleting the slash also deletes the month digit before it, or the slash would come back.
    boolean deletedSlash = proposedText.length() == currentText.length() - 1
        && currentText.startsWith(proposedText)
        && currentText.endsWith("/");

    StringBuilder digits = new StringBuilder();
    for (int i = 0, length = proposedText.length(); i < length; i++) {
      char c = proposedText.charAt(i);
      if (Character.isDigit(c)) {
        digits.append(c);
      }
      if (digits.length() == MAX_DIGITS) {
        // Simulate a maxLength property.
        break;
      }
    }
    // Example: current "12/" edited to "12" keeps the digits "12", drops the "2" and returns "1";
    // without this step the slash would be reinserted and the deletion undone.
    if (deletedSlash && digits.length() > 0) {
      digits.setLength(digits.length() - 1);
    }

    // The slash follows the month as soon as both month digits are in.
    if (digits.length() >= 2) {
      digits.insert(2, '/');
    }
    return digits.toString();
  }

  @Override public String stripText(String formattedText) {
    // Leaves "MMYY".
    return formattedText.replace("/", "");
  }
}
