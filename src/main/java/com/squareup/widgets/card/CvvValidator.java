/*
 * Accepts a CVV only when both it and the brand are non-null and its length equals the brand's CVV
 * length; the digits themselves are not checked.
 */
package com.squareup.widgets.card;

import com.squareup.Card;
import com.squareup.widgets.validation.AbstractValidator;

public class CvvValidator extends AbstractValidator<String> {
  private Card.Brand brand = Card.Brand.UNKNOWN;

  @Override protected boolean doValidate(String s) {
    return s != null && brand != null && brand.cvvLength() == s.length();
  }

  public void setBrand(Card.Brand brand) {
    this.brand = brand;
  }

  public Card.Brand getBrand() {
    return brand;
  }
}
