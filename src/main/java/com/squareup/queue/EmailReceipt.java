/*
 * Queued task that asks PaymentService to email a receipt for one payment to a given address,
 * handing the reply to the caller's callback.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import java.util.UUID;

import retrofit.core.Callback;

public class EmailReceipt implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient PaymentService paymentService;
  private final String paymentId;
  private final String email;
  private final String uniqueKey;

  public EmailReceipt(String paymentId, String email) {
    this.paymentId = paymentId;
    this.email = email;
    // Generated once and serialized with the task, so every run of this instance sends the same
    // key, while a new instance gets a new one.
    this.uniqueKey = UUID.randomUUID().toString();
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    paymentService.emailReceipt(paymentId, email, uniqueKey, callback);
  }

  @Override public String toString() {
    return "EmailReceipt{"
        + "paymentId='" + paymentId + '\''
        + ", email='" + email + '\''
        + ", uniqueKey='" + uniqueKey + '\''
        + '}';
  }
}
