/*
 * Queued task that asks PaymentService to send an SMS receipt for a payment to a phone number,
 * tagged with a key that is unique for each task.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import java.util.UUID;

import retrofit.core.Callback;

@SuppressWarnings("UnusedDeclaration") public class SmsReceipt implements Task {
  private static final long serialVersionUID = 0;

  private final String paymentId;
  private final String phone;
  private final String uniqueKey;

  /**
   * Transient and not stored. It has to be injected after each deserialization before execute
   * runs.
   */
  @Inject private transient PaymentService paymentService;

  public SmsReceipt(String paymentId, String phone) {
    this.paymentId = paymentId;
    this.phone = phone;
    // The key is generated once, here, and then serialized with the task. A task that stays queued
    // and runs again therefore sends the same key on every attempt.
    this.uniqueKey = UUID.randomUUID().toString();
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    paymentService.smsReceipt(paymentId, phone, uniqueKey, callback);
  }

  @Override public String toString() {
    return "SmsReceipt{"
        + "paymentId='"
        + paymentId
        + '\''
        + ", phone='"
        + phone
        + '\''
        + ", uniqueKey='"
        + uniqueKey
        + '\''
        + '}';
  }
}
