/*
 * Holds one payment record as immutable, serializable data: amounts in cents, card details,
 * timing, the merchant, an optional tab, its itemizations and any refund. Constructors chain down
 * to the sixteen-argument one, filling omitted fields with null or zero. Getters return fields as
 * stored except getItemizations and getRefund, which replace null with an empty list and
 * Refund.NO_REFUND, so callers need no null checks there. cloneWithRefund copies a payment to
 * attach a refund, and getPrimaryItemization picks one line item to represent the payment.
 */
package com.squareup.server.payment;

import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.util.Strings;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Payment implements Serializable {
  private static final long serialVersionUID = 0;

  /**
   * Gson reads and writes this field under the JSON key id rather than payment_id.
   */
  @SerializedName("id") private final String payment_id;
  private final String type;
  private final String card_brand;
  private final String card_authorization_status;
  private final String time_completed;
  private final String description;
  private final String refund_token;
  private final String receipt_number;
  private final String pan_suffix;
  private final int amount_cents;
  private final int tip_amount_cents;
  private final int tax_cents;

  private final User merchant;

  private final Tab tab;
  private final List<Itemization> itemizations;
  private final Refund refund;

  public Payment() {
    this(0, null, null, null, null);
  }

  public Payment(
      int amount_cents,
      String description,
      String payment_id,
      String time_completed,
      String type) {
    // Card status, brand, tip, tax and every reference field are left null or zero.
    this(amount_cents, null, null, description, payment_id, time_completed, 0, 0, type, null, null,
        null, null, null, null, null);
  }

  public Payment(
      int amount_cents,
      String card_authorization_status,
      String card_brand,
      String description,
      String payment_id,
      String time_completed,
      int tip_amount_cents,
      int tax_cents,
      String type) {
    this(amount_cents, card_authorization_status, card_brand, description, payment_id,
        time_completed, tip_amount_cents, tax_cents, type, null, null, null, null, null, null,
        null);
  }

  public Payment(
      int amount_cents,
      String card_authorization_status,
      String card_brand,
      String description,
      String payment_id,
      String time_completed,
      int tip_amount_cents,
      int tax_cents,
      String type,
      User merchant,
      Tab tab,
      List<Itemization> itemizations,
      String refund_token,
      String receipt_number,
      Refund refund,
      String pan_suffix) {
    this.amount_cents = amount_cents;
    this.card_authorization_status = card_authorization_status;
    this.card_brand = card_brand;
    this.description = description;
    this.payment_id = payment_id;
    this.time_completed = time_completed;
    this.tip_amount_cents = tip_amount_cents;
    this.tax_cents = tax_cents;
    this.type = type;
    this.merchant = merchant;
    this.tab = tab;
    this.itemizations = itemizations;
    this.refund_token = refund_token;
    this.receipt_number = receipt_number;
    this.refund = refund;
    this.pan_suffix = pan_suffix;
  }

  /**
   * Builds a new Payment from values read through the getters, with refund replaced; merchant, tab
   * and the itemization list are passed by reference, not copied. Because getters are used, a null
   * itemization list becomes an empty list in the copy, and passing null for refund still makes
   * getRefund return Refund.NO_REFUND.
   */
  public static Payment cloneWithRefund(Payment payment, Refund refund) {
    return new Payment(payment.getAmountCents(), payment.getCardAuthorizationStatus(),
        payment.getCardBrand(), payment.getDescription(), payment.getPaymentId(),
        payment.getTimeCompleted(), payment.getTipCents(), payment.getTaxCents(),
        payment.getType(), payment.getMerchant(), payment.getTab(), payment.getItemizations(),
        payment.getRefundToken(), payment.getReceiptNumber(), refund, payment.getPanSuffix());
  }

  public String getPaymentId() {
    return payment_id;
  }

  public String getType() {
    return type;
  }

  public int getAmountCents() {
    return amount_cents;
  }

  public int getTipCents() {
    return tip_amount_cents;
  }

  public int getTaxCents() {
    return tax_cents;
  }

  public String getCardBrand() {
    return card_brand;
  }

  public String getCardAuthorizationStatus() {
    return card_authorization_status;
  }

  public String getTimeCompleted() {
    return time_completed;
  }

  public String getDescription() {
    return description;
  }

  public String getRefundToken() {
    return refund_token;
  }

  public User getMerchant() {
    return merchant;
  }

  public Tab getTab() {
    return tab;
  }

  public List<Itemization> getItemizations() {
    return itemizations != null ? itemizations : Collections.<Itemization>emptyList();
  }

  public String getReceiptNumber() {
    return receipt_number;
  }

  public Refund getRefund() {
    return refund != null ? refund : Refund.NO_REFUND;
  }

  public String getPanSuffix() {
    return pan_suffix;
  }

  /**
   * Returns a 'primary' Itemization for this Payment, if one exists.
   *
   * @return the single Itemization for this Payment if it has only one, otherwise the last
   * Itemization with an image URL, if one exists, otherwise null.
   */
  public Itemization getPrimaryItemization() {
    Itemization primary = null;
    List<Itemization> itemizations = getItemizations();
    if (itemizations == null) {
      primary = null;
    } else if (itemizations.size() == 1) {
      primary = itemizations.get(0);
    } else {
      // If there are multiple Itemizations, we will pick the last one
      // that has an image URL.
      for (Itemization itemization : itemizations) {
        if (!Strings.isEmpty(itemization.getImageUrl())) {
          primary = itemization;
        }
      }
    }
    return primary;
  }
}
