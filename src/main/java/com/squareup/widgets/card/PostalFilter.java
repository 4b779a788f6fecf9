/*
 * Reduces any proposed text to its first five digits and discards all other characters, so
 * "94103-1234" becomes "94103". stripText returns the text as it is because nothing is inserted.
 */
package com.squareup.widgets.card;

import com.squareup.widgets.SquareEditor;

/** Keeps up to five digits of a US ZIP code. */
public class PostalFilter implements SquareEditor.TextFilter {
  private static final int MAX_DIGITS = 5;

  @Override public String preUpdate(String currentText, String proposedText) {
    StringBuilder result = new StringBuilder();

    for (int i = 0, length = proposedText.length(); i < length; i++) {
      char c = proposedText.charAt(i);
      // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
      if (Character.isDigit(c)) {
        result.append(c);
      }
      if (result.length() == MAX_DIGITS) {
        // Simulate a maxLength property.
        break;
      }
    }

    return result.toString();
  }

  @Override public String stripText(String formattedText) {
    // No formatting is added, so the text is returned unchanged.
    return formattedText;
  }
}
