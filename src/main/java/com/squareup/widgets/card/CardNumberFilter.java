package com.squareup.widgets.card;

import com.squareup.Card.Brand;
import com.squareup.widgets.SquareEditor;

import static com.squareup.Card.Brand.UNKNOWN;

/** Inserts spaces between pieces of card numbers. */
public class CardNumberFilter implements SquareEditor.TextFilter {

  /** The character shown in place of hidden card digits. */
  public static final char OBFUSCATION_PAD_CHAR = 0x2022; // BULLET

  private Brand brand = UNKNOWN;
  private boolean swiped;

  public void setBrand(Brand brand) {
    this.brand = brand;
  }

  public void setSwiped(boolean swiped) {
    this.swiped = swiped;
  }

  /**
   * A single character deleted from the end of a swiped number empties the field and ends swiped
   * mode, since the hidden digits cannot be edited one by one.
   */
  @Override public String preUpdate(String currentText, String proposedText) {
    // Deleting one character of a swiped card clears the whole field.
    if (swiped && //
        proposedText.length() == currentText.length() - 1 && //
        currentText.startsWith(proposedText)) {

      swiped = false;
      return "";
    }

    // Keep digits and pad chars, grouping them with spaces up to the brand's maximum length.
    final StringBuilder result = new StringBuilder();

    int numAppended = 0;
    // Non-digits, including typed spaces, are dropped, and spaces are rebuilt from the count of
    // kept characters.
    for (int i = 0, length = proposedText.length(); i < length; i++) {
      char c = proposedText.charAt(i);
      if (Character.isDigit(c) || c == OBFUSCATION_PAD_CHAR) {
        if (insertSpace(numAppended)) {
          result.append(' ');
        }
        result.append(c);
        numAppended++;
      }
      // Input is cut once the brand's maximum length is reached; extra pasted digits are lost.
      if (brand.isMaximumNumberLength(numAppended)) {
        break;
      }
    }
    return result.toString();
  }

  private boolean insertSpace(int numAppended) {
    boolean insert;
    switch (brand) {
      case AMERICAN_EXPRESS:
        // American Express groups as 4-6-5, with spaces before the 5th and 11th digits; other
        // brands group by 4.
        insert = numAppended > 0 && (numAppended == 4 || numAppended == 10);
        break;

      default:
        insert = numAppended > 0 && numAppended % 4 == 0;
        break;
    }

    return insert;
  }

  @Override public String stripText(String formattedText) {
    return formattedText.replaceAll("\\s", "");
  }

  Brand getBrand() {
    return brand;
  }
}
