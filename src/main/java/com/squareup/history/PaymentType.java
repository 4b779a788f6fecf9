/*
 * Maps a payment's server type string to a history item kind, and each constant builds the
 * matching item subclass in the FINISHED state. ofPayment is the entry point: a payment with a tab
 * is always TAB, and otherwise its type string is looked up. Each constant also records whether
 * that kind can be refunded.
 */
package com.squareup.history;

import com.squareup.server.payment.Payment;

import java.text.ParseException;

public enum PaymentType {
  CARD_PAYMENT("card_payment", true) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new CardItem(ProcessingState.FINISHED, payment);
    }
  },
  CASH_PAYMENT("cash_payment", true) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new CashItem(ProcessingState.FINISHED, payment);
    }
  },
  TRANSFER("transfer", false) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new TransferItem(ProcessingState.FINISHED, payment);
    }
  },
  REDEMPTION_CODE("redemption_code", false) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new RedemptionItem(ProcessingState.FINISHED, payment);
    }
  },
  ADJUSTMENT("adjustment", false) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new AdjustmentItem(ProcessingState.FINISHED, payment);
    }
  },
  TAB("tab", true) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      return new TabItem(ProcessingState.FINISHED, payment);
    }
  },
  // Please add other payment types as they come along.
  UNKNOWN("<unknown>", false) {
    @Override public PaymentHistoryItem createItem(Payment payment) throws ParseException {
      // Catch-all.
      return new UnknownItem(ProcessingState.FINISHED, payment);
    }
  };

  private final String jsonString;
  private final boolean refundable;

  PaymentType(String jsonString, boolean refundable) {
    this.jsonString = jsonString;
    this.refundable = refundable;
  }

  public abstract PaymentHistoryItem createItem(Payment payment) throws ParseException;

  public static PaymentType ofPayment(Payment payment) {
    // The tab check comes first, so a tab payment becomes TAB even if its type string names
    // another kind.
    return (payment.getTab() != null) ? TAB : fromJsonString(payment.getType());
  }

  /**
   * Linear search over every constant. A null or unmatched string returns UNKNOWN, since equals
   * with a null argument is false.
   */
  public static PaymentType fromJsonString(String jsonString) {
    for (PaymentType paymentType : values()) {
      if (paymentType.jsonString.equals(jsonString)) return paymentType;
    }
    return UNKNOWN;
  }

  /**
   * Returns the string this constant is matched against, so fromJsonString(t.toJson()) gives back
   * t.
   */
  public String toJson() {
    return jsonString;
  }

  public boolean isRefundable() {
    return refundable;
  }
}
