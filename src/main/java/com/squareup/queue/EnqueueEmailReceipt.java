/*
 * Post-payment step that, once PostPaymentTask has found the last payment id, builds an
 * EmailReceipt for that id and the stored address.
 */
package com.squareup.queue;

import com.squareup.PaymentType;

/** Enqueues an email receipt for the last payment. */
public class EnqueueEmailReceipt extends PostPaymentTask {
  private static final long serialVersionUID = 0L;

  private final String email;

  public EnqueueEmailReceipt(PaymentType paymentType, String email) {
    super(paymentType);
    this.email = email;
  }

  /**
   * PostPaymentTask calls this only with a non-empty payment id.
   */
  @Override protected Task taskFor(String paymentId) {
    return new EmailReceipt(paymentId, email);
  }

  @Override public String toString() {
    return "EnqueueEmailReceipt{"
        + "email='" + email + '\''
        + '}';
  }

  String getEmail() {
    return this.email;
  }
}
