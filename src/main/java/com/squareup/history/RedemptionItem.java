/*
 * Pairs a payment with its processing state for the payment history. Visitors reach this type
 * through accept. withProcessingState builds a new item with the same payment and completion time
 * instead of changing this one.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;
import java.util.Date;

public class RedemptionItem extends PaymentHistoryItem {

  /**
   * Declares ParseException, which the superclass constructor taking only a payment can throw.
   */
  public RedemptionItem(ProcessingState processingState, Payment payment)
      throws ParseException {
    super(processingState, payment);
  }

  /**
   * Takes a completion Date that is already known, so it declares no ParseException; only
   * withProcessingState uses it.
   */
  private RedemptionItem(ProcessingState processingState, Payment payment,
      Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public RedemptionItem withProcessingState(ProcessingState newState) {
    return new RedemptionItem(newState, getPayment(), getTimeCompleted());
  }
}
