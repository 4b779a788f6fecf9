/*
 * Post-payment step that turns the last payment id, looked up by PostPaymentTask, and the stored
 * phone id into an SmsReceiptById task added to the user's queue.
 */
package com.squareup.queue;

import com.squareup.PaymentType;

public class EnqueueSmsReceiptById extends PostPaymentTask {
  private static final long serialVersionUID = 0L;

  private final String phoneId;

  public EnqueueSmsReceiptById(PaymentType paymentType, String phoneId) {
    super(paymentType);
    this.phoneId = phoneId;
  }

  @Override protected Task taskFor(String paymentId) {
    return new SmsReceiptById(paymentId, phoneId);
  }

  public String getPhoneId() {
    return phoneId;
  }

  @Override public String toString() {
    return "EnqueueSmsReceiptById{" +
        "phoneId='" + phoneId + '\'' +
        '}';
  }
}
