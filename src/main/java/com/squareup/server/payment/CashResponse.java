/*
 * Carries the reply to recording a cash payment: SimpleResponse's outcome plus the payment id.
 */
package com.squareup.server.payment;

import com.squareup.server.SimpleResponse;

public class CashResponse extends SimpleResponse {

  private final String payment_id;

  public CashResponse() {
    this(false, null, null, null);
  }

  public CashResponse(boolean success, String error_title, String error_description,
      String payment_id) {
    super(success, error_title, error_description);
    this.payment_id = payment_id;
  }

  public String getPaymentId() {
    return payment_id;
  }

  /**
   * Unlike CaptureResponse.mock, a failed mock here carries no error text; the payment id is
   * "payment-id" either way.
   */
  public static CashResponse mock(boolean success) {
    return new CashResponse(success, null, null, "payment-id");
  }
}
