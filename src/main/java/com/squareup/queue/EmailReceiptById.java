/*
 * Queued task that asks PaymentService to email the receipt for one payment using a stored email
 * id rather than an address. The transient service must be injected before execute, and the reply
 * goes to the caller's callback.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.squareup.server.SimpleResponse;
import com.squareup.server.payment.PaymentService;

import retrofit.core.Callback;

public class EmailReceiptById implements Task {
  private static final long serialVersionUID = 0L;

  @Inject private transient PaymentService paymentService;
  private final String paymentId;
  private final String emailId;

  public EmailReceiptById(String paymentId, String emailId) {
    this.paymentId = paymentId;
    this.emailId = emailId;
  }

  @Override public void execute(Callback<SimpleResponse> callback) {
    paymentService.emailReceiptById(paymentId, emailId, callback);
  }

  @Override public String toString() {
    return "EmailReceiptById{paymentId='" + paymentId + '\'' + ", emailId='" + emailId + "'}";
  }
}
