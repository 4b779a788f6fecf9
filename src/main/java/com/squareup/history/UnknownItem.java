/*
 * Holds a history payment that has no more specific item class. accept dispatches to the visitor's
 * UnknownItem overload. withProcessingState copies the payment and completion time into a new item
 * with the new state.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;
import java.util.Date;

public class UnknownItem extends PaymentHistoryItem {
  public UnknownItem(ProcessingState processingState, Payment payment) throws ParseException {
    super(processingState, payment);
  }

  /**
   * Takes the existing completion Date, so copying an item skips the parsing that the public
   * constructor may fail on.
   */
  private UnknownItem(ProcessingState processingState, Payment payment, Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public PaymentHistoryItem withProcessingState(ProcessingState newState) {
    return new UnknownItem(newState, getPayment(), getTimeCompleted());
  }
}
