package com.squareup.queue;

import com.squareup.PaymentType;

/** Decline to receive a receipt from a customer. */
public class EnqueueDeclineReceipt extends PostPaymentTask {
  private static final long serialVersionUID = 0L;

  public EnqueueDeclineReceipt(PaymentType paymentType) {
    super(paymentType);
  }

  /**
   * Builds the real decline task once the last payment ID is known.
   */
  @Override protected Task taskFor(String paymentId) {
    return new DeclineReceipt(paymentId);
  }
}
