/*
 * Queued task that tells PaymentService to decline the receipt for one payment id and passes the
 * server's reply to the caller's callback. The transient service must be injected again after
 * deserialization before execute runs.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import retrofit.core.Callback;

public class DeclineReceipt implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient PaymentService paymentService;
  private final String paymentId;

  public DeclineReceipt(String paymentId) {
    this.paymentId = paymentId;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    paymentService.declineReceipt(paymentId, true, callback);
  }

  @Override public String toString() {
    return "DeclineReceipt{paymentId='" + paymentId + '\'' + '}';
  }
}
