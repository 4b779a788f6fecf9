/*
 * Reduces CVV input to its digits, stopping once the brand's CVV length is reached, and returns
 * text unchanged when stripping.
 */
package com.squareup.widgets.card;

import com.squareup.Card;
import com.squareup.widgets.SquareEditor;

public class CvvFilter implements SquareEditor.TextFilter {
  private Card.Brand brand = Card.Brand.UNKNOWN;

  public void setBrand(Card.Brand brand) {
    this.brand = brand;
  }

  @Override public String preUpdate(String currentText, String proposedText) {
    StringBuilder result = new StringBuilder();

    for (int i = 0, length = proposedText.length(); i < length; i++) {
      char c = proposedText.charAt(i);
      if (Character.isDigit(c)) {
        result.append(c);
      }
      // Checked after every character: with a length of 3, "12a34" gives "123".
      if (result.length() == brand.cvvLength()) {
        // Simulate a maxLength property.
        break;
      }
    }

    return result.toString();
  }

  @Override public String stripText(String formattedText) {
    return formattedText;
  }

  public Card.Brand getBrand() {
    return brand;
  }
}
