/*
 * Represents a transfer payment in the history with a processing state. accept dispatches to the
 * visitor's TransferItem overload. A change of state yields a new item carrying over the payment
 * and completion time.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;
import java.util.Date;

public class TransferItem extends PaymentHistoryItem {

  public TransferItem(ProcessingState processingState, Payment payment) throws ParseException {
    super(processingState, payment);
  }

  /**
   * Reached only from withProcessingState, passing along the Date the current item already holds,
   * so nothing is parsed again.
   */
  private TransferItem(ProcessingState processingState, Payment payment, Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public TransferItem withProcessingState(ProcessingState newState) {
    return new TransferItem(newState, getPayment(), getTimeCompleted());
  }
}
