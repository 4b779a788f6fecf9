/*
 * Represents a tab payment in the history with a processing state. accept sends it to the
 * visitor's TabItem overload. withProcessingState returns a new item that keeps the same payment
 * and completion time.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;
import java.util.Date;

public class TabItem extends PaymentHistoryItem {

  public TabItem(ProcessingState processingState, Payment payment)
      throws ParseException {
    super(processingState, payment);
  }

  /**
   * Reuses an existing completion Date and so declares no ParseException, unlike the public
   * constructor.
   */
  private TabItem(ProcessingState processingState, Payment payment,
      Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public TabItem withProcessingState(ProcessingState newState) {
    return new TabItem(newState, getPayment(), getTimeCompleted());
  }
}
