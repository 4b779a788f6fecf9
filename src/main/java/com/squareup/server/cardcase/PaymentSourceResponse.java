/*
 * Carries an array of payment sources in the field entities. getPaymentSources returns the stored
 * array reference, which may be null.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;
import com.squareup.server.account.PaymentSource;

public class PaymentSourceResponse extends SimpleResponse {
  private final PaymentSource[] entities;

  private PaymentSourceResponse() {
    this(null);
  }

  public PaymentSourceResponse(PaymentSource[] accounts) {
    entities = accounts;
  }

  public PaymentSource[] getPaymentSources() {
    return entities;
  }
}
