/*
 * Post-payment step that turns the last payment id, looked up by PostPaymentTask, and the stored
 * phone number into an SmsReceipt task added to the user's queue.
 */
package com.squareup.queue;

import com.squareup.PaymentType;

public class EnqueueSmsReceipt extends PostPaymentTask {
  private static final long serialVersionUID = 0L;

  private final String phone;

  public EnqueueSmsReceipt(PaymentType paymentType, String phone) {
    super(paymentType);
    this.phone = phone;
  }

  @Override protected Task taskFor(String paymentId) {
    return new SmsReceipt(paymentId, phone);
  }

  public String getPhone() {
    return phone;
  }

  @Override public String toString() {
    return "EnqueueSmsReceipt{" +
        "phone='" + phone + '\'' +
        '}';
  }
}
