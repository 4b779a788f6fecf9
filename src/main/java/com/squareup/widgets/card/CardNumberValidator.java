/*
 * Accepts a number that begins with the pad character, or one whose length suits the brand guessed
 * from it and that passes the Luhn check.
 */
package com.squareup.widgets.card;

import com.squareup.card.LuhnChecker;
import com.squareup.Card;
import com.squareup.widgets.validation.AbstractValidator;

public class CardNumberValidator extends AbstractValidator<String> {

  @Override protected boolean doValidate(String input) {
    if (input.length() > 0 && input.charAt(0) == CardNumberFilter.OBFUSCATION_PAD_CHAR) {
      // A masked PAN is accepted as is.
      return true;
    }

    Card.Brand brand = Card.guessBrand(input);
    return brand.isValidNumberLength(input.length()) && LuhnChecker.isValid(input);
  }
}
