/*
 * Masks a formatted card number for display. Every character before the visible tail becomes the
 * pad character, while whitespace is kept as spaces. How long the tail is depends on the brand
 * given to setBrand.
 */
package com.squareup.widgets.card;

import com.squareup.Card.Brand;
import com.squareup.widgets.SquareEditor;

public class CardNumberMask implements SquareEditor.PasswordMask {
  private Brand brand;

  public void setBrand(Brand brand) {
    this.brand = brand;
  }

  @Override public String mask(String raw, boolean newChar) {
    int formattedLength = raw.length();
    if (formattedLength == 0) {
      return raw;
    }

    int unmaskedSize = getNumUnmasked(formattedLength, newChar);
    int maskedSize = formattedLength - unmaskedSize;

    final char[] masked = new char[formattedLength];

    int i = 0;
    for (; i < maskedSize; i++) {
      masked[i] = Character.isWhitespace(raw.charAt(i)) ? ' ' : CardNumberFilter.OBFUSCATION_PAD_CHAR;
    }
    for (; i < raw.length(); i++) {
      masked[i] = raw.charAt(i);
    }
    return String.valueOf(masked);
  }

  /**
   * Past 15 formatted characters (13 for American Express), the overflow stays visible: 19
   * characters give a tail of 4. Shorter input shows only a newly typed last character.
   */
  private int getNumUnmasked(int formattedLength, boolean lastCharIsNew) {
    switch (brand) {
      case AMERICAN_EXPRESS:
        return formattedLength > 13 ? formattedLength - 13 : lastCharIsNew ? 1 : 0;

      default:
        return formattedLength > 15 ? formattedLength - 15 : lastCharIsNew ? 1 : 0;
    }
  }
}
