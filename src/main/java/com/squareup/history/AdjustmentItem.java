/*
 * History item for adjustment payments. accept dispatches to the visitor's overload for this type.
 * withProcessingState builds a copy with the same payment and completion time under a new state.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;
import java.util.Date;

public class AdjustmentItem extends PaymentHistoryItem {

  public AdjustmentItem(ProcessingState processingState, Payment payment) throws ParseException {
    super(processingState, payment);
  }

  /**
   * Takes an already known completion time, so copies made by withProcessingState cannot throw
   * ParseException.
   */
  private AdjustmentItem(ProcessingState processingState, Payment payment, Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public AdjustmentItem withProcessingState(ProcessingState state) {
    return new AdjustmentItem(state, getPayment(), getTimeCompleted());
  }

}
