/*
 * Queued task that asks PaymentService to send a payment's SMS receipt to a stored phone id
 * instead of a raw number.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import retrofit.core.Callback;

/** Sends an SMS receipt to a phone id. */
public class SmsReceiptById implements Task {
  private static final long serialVersionUID = 0L;

  /**
   * Transient, so it is left out of the serialized record and must be injected again after each
   * deserialization before execute runs.
   */
  @Inject private transient PaymentService paymentService;

  private final String paymentId;
  private final String phoneId;

  public SmsReceiptById(String paymentId, String phoneId) {
    this.paymentId = paymentId;
    this.phoneId = phoneId;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    paymentService.smsReceiptById(paymentId, phoneId, callback);
  }

  @Override public String toString() {
    return "SmsReceiptById{"
        + "paymentId='"
        + paymentId
        + '\''
        + ", phoneId='"
        + phoneId
        + '\''
        + '}';
  }
}
