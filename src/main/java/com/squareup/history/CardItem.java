/*
 * History item for card payments that also carries the card brand and an optional failure note.
 * Server payments come through the public constructor. pending and failed instead build items from
 * a locally queued Capture, creating a Payment from its amounts, receipt note and authorization
 * id, with the capture's time as the completion time. withProcessingState copies the item under a
 * new state, keeping the payment, time and failure note.
 */
package com.squareup.history;

import com.squareup.common.CardBrands;
import com.squareup.Card;
import com.squareup.queue.Capture;
import com.squareup.server.User;
import com.squareup.server.payment.Payment;
import com.squareup.util.Times;

import java.text.ParseException;
import java.util.Date;

public class CardItem extends PaymentHistoryItem {

  private final Card.Brand brand;
  private final String failureNote;

  public CardItem(ProcessingState processingState, Payment payment) throws ParseException {
    super(processingState, payment);
    // Items built from server payments never carry a failure note.
    failureNote = null;
    brand = CardBrands.brandForName(payment.getCardBrand());
  }

  private CardItem(ProcessingState processingState, Payment payment, Date timeCompleted,
      String failureNote) {
    super(processingState, payment, timeCompleted);
    this.failureNote = failureNote;
    // The brand is looked up again from the payment's brand name rather than copied from another
    // item.
    this.brand = CardBrands.brandForName(payment.getCardBrand());
  }

  /**
   * pending and failed differ only in the ProcessingState they assign.
   */
  public static CardItem pending(Capture capture, User currentUser) {
    return new CardItem(ProcessingState.PENDING, createPayment(capture, currentUser),
        new Date(capture.getTime()), capture.getFailureNote());
  }

  public static CardItem failed(Capture capture, User currentUser) {
    return new CardItem(ProcessingState.FAILED, createPayment(capture, currentUser),
        new Date(capture.getTime()), capture.getFailureNote());
  }

  private static Payment createPayment(Capture capture, User currentUser) {
    // Amounts go in as cents, and the capture time is passed both as an ISO-8601 string inside the
    // Payment and as a Date to the constructor.
    return new Payment(capture.getTotal().getCents(), AuthorizationStatus.CAPTURED.toJson(),
        CardBrands.nameForBrand(capture.getCardBrand()), capture.getReceiptNote(),
        capture.getAuthorizationId(), Times.asIso8601(new Date(capture.getTime())),
        capture.getTip().getCents(), capture.getTax().getCents(), PaymentType.CARD_PAYMENT.toJson(), currentUser,
        null, null, null, null, null, null);
  }

  public Card.Brand getBrand() {
    return brand;
  }

  public String getFailureNote() {
    return failureNote;
  }

  @Override public void accept(PaymentHistoryItemVisitor visitor) {
    visitor.visit(this);
  }

  @Override public CardItem withProcessingState(ProcessingState state) {
    return new CardItem(state, getPayment(), getTimeCompleted(), failureNote);
  }
}
