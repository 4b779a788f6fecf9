/*
 * History item for cash payments. pending builds an item from a locally queued Cash by creating a
 * Payment from its total, tax, receipt note and uuid, with the cash time as the completion time.
 * withProcessingState copies the item with the same payment and time under a new state.
 */
package com.squareup.history;

import com.squareup.queue.Cash;
import com.squareup.server.User;
import com.squareup.server.payment.Payment;
import com.squareup.util.Times;

import java.text.ParseException;
import java.util.Date;

public class CashItem extends PaymentHistoryItem {

  public CashItem(ProcessingState processingState, Payment payment) throws ParseException {
    super(processingState, payment);
  }

  private CashItem(ProcessingState processingState, Payment payment, Date timeCompleted) {
    super(processingState, payment, timeCompleted);
  }

  public static CashItem pending(Cash cash, User currentUser) {
    return new CashItem(ProcessingState.PENDING, createPayment(cash, currentUser),
        new Date(cash.getTime()));
  }

  private static Payment createPayment(Cash cash, User currentUser) {
    // The status is PENDING.name() rather than toJson(). The cash uuid sits where CardItem puts
    // the authorization id, the card brand is null and the tip is 0.
    return new Payment(cash.getTotal().getCents(), AuthorizationStatus.PENDING.name(), null,
        cash.getReceiptNote(), cash.getUuid(), Times.asIso8601(new Date(cash.getTime())), 0,
        cash.getTax().getCents(), PaymentType.CASH_PAYMENT.toJson(), currentUser, null, null, null, null,
        null, null);
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public CashItem withProcessingState(ProcessingState state) {
    return new CashItem(state, getPayment(), getTimeCompleted());
  }
}
