/*
 * Post-payment step whose taskFor wraps the last payment id, found by PostPaymentTask, and the
 * stored email id in an EmailReceiptById, building a fresh task on each call.
 */
package com.squareup.queue;

import com.squareup.PaymentType;

/** Enqueues an email receipt by email id for the last payment. */
public class EnqueueEmailReceiptById extends PostPaymentTask {
  private static final long serialVersionUID = 0L;

  private final String emailId;

  public EnqueueEmailReceiptById(PaymentType paymentType, String emailId) {
    super(paymentType);
    this.emailId = emailId;
  }

  @Override protected Task taskFor(String paymentId) {
    return new EmailReceiptById(paymentId, emailId);
  }

  @Override public String toString() {
    return "EnqueueEmailReceiptById{emailId='" + emailId + '\'' + '}';
  }

  String getEmailId() {
    return this.emailId;
  }
}
