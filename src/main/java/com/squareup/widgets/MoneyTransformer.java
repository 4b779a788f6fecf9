package com.squareup.widgets;

import com.squareup.Amount;
import com.squareup.widgets.validation.HasValueAdapter;

/** Converts between a string of cents and an {@link Amount}. */
public class MoneyTransformer implements HasValueAdapter.Transformer<String, Amount> {
  /**
   * Parses with parseDollars although the class describes its source as a string of cents.
   */
  @Override public Amount fromSource(String dirty) {
    return Amount.parseDollars(dirty);
  }

  @Override public String toSource(Amount amount) {
    // A null amount maps to an empty string rather than "0".
    return amount == null ? "" : String.valueOf(amount.getCents());
  }
}
