/*
 * Holds one history entry's server Payment plus values derived from it once at construction: the
 * amount from cents, the completion time, and the card authorization status parsed from JSON when
 * present. Subclasses supply visitor dispatch and a copy carrying another processing state. The
 * remaining getters read through to the payment.
 */
package com.squareup.history;

import com.squareup.Amount;
import com.squareup.server.payment.Payment;
import com.squareup.server.payment.Refund;
import com.squareup.util.Times;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

public abstract class PaymentHistoryItem {
  private final ProcessingState processingState;
  private final Payment payment;
  private final Amount amount;
  private final Date timeCompleted;
  private final AuthorizationStatus authorizationStatus;

  /** Items are sorted based on the timestamp, descending. */
  public static final Comparator<PaymentHistoryItem> DESCENDING_BY_DATE =
      new Comparator<PaymentHistoryItem>() {
        // Compares o2 to o1 so later times sort first; both items need a non-null completion time.
        @Override public int compare(PaymentHistoryItem o1, PaymentHistoryItem o2) {
          return o2.getTimeCompleted().compareTo(o1.getTimeCompleted());
        }
      };

  /**
   * Parses the payment's ISO 8601 completion string and throws ParseException when it cannot be
   * parsed.
   */
  protected PaymentHistoryItem(ProcessingState processingState, Payment payment)
      throws ParseException {
    this(processingState, payment, Times.parseIso8601Date(payment.getTimeCompleted()));
  }

  /**
   * Lets callers supply the completion time directly, skipping the parse.
   */
  protected PaymentHistoryItem(ProcessingState processingState, Payment payment,
      Date timeCompleted) {
    this.processingState = processingState;
    this.payment = payment;
    this.amount = Amount.of(payment.getAmountCents());
    this.timeCompleted = timeCompleted;
    this.authorizationStatus = authorization(payment.getCardAuthorizationStatus());
  }

  public abstract void accept(PaymentHistoryItemVisitor visitor);
  public abstract PaymentHistoryItem withProcessingState(ProcessingState processingState);

  public ProcessingState getProcessingState() {
    return processingState;
  }

  public Amount getAmount() {
    return amount;
  }

  public AuthorizationStatus getAuthorizationStatus() {
    return authorizationStatus;
  }

  public Refund getRefund() {
    return payment.getRefund();
  }

  public String getDescription() {
    return payment.getDescription();
  }

  public String getPaymentId() {
    return payment.getPaymentId();
  }

  public Date getTimeCompleted() {
    return timeCompleted;
  }

  public final Payment getPayment() {
    return payment;
  }

  /**
   * A null JSON string yields a null status instead of a parse attempt.
   */
  private static AuthorizationStatus authorization(String authJson) {
    return authJson == null ? null : AuthorizationStatus.fromJson(authJson);
  }
}
