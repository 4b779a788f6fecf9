/*
 * Extends Tab with the id of the payment that closing the tab produced. Each constructor passes
 * its tab data to the matching Tab constructor and then sets payment_id. The failure constructor
 * leaves the id null. getPaymentId returns whatever was set or deserialized.
 */
package com.squareup.server.cardcase;

import com.squareup.server.User;
import com.squareup.server.payment.Itemization;
import com.squareup.server.payment.TipOption;

import java.util.List;

public class CloseTabResponse extends Tab {
  private static final long serialVersionUID = 1L;

  // Simple JSON <=> Model wrappers
  @SuppressWarnings("UnusedDeclaration")
  private CloseTabResponse() {
    // Routes to the four-argument tab constructor with a null tab id and payment id and both
    // agreement flags false, so the fields start empty until they are filled from JSON.
    this(null, null, false, false);
  }

  public CloseTabResponse(boolean success, String error, String message) {
    super(success, error, message);
    // A failed close carries no payment, so the payment id is null here.
    payment_id = null;
  }

  public CloseTabResponse(String tabId, String paymentId, boolean customerAgreed, boolean merchantAgreed) {
    super(tabId, customerAgreed, merchantAgreed);
    payment_id = paymentId;
  }

  private final String payment_id;

  public CloseTabResponse(String id, boolean customerAgreed, boolean merchantAgreed, int amountCents,
      int authorizedCents, int taxCents, int tipCents, List<TipOption> tipOptions, User merchant, User customer,
      List<Itemization> itemizations, String createdAt, String closedAt, Status status, String loyaltyText,
      boolean regularCustomer, String regularCustomerText, String paymentId) {
    super(id, customerAgreed, merchantAgreed, amountCents, authorizedCents, taxCents, tipCents, tipOptions, merchant,
        customer, itemizations, createdAt, closedAt, status, loyaltyText, regularCustomer, regularCustomerText);
    // Every argument except paymentId goes unchanged to the full Tab constructor, which derives
    // the subtotal from the amount, tax and tip.
    this.payment_id = paymentId;
  }

  public String getPaymentId() {
    return payment_id;
  }
}
