/*
 * Carries a capture reply: SimpleResponse's outcome plus the resulting payment id.
 */
package com.squareup.server.payment;

import com.squareup.server.SimpleResponse;

public class CaptureResponse extends SimpleResponse {

  private final String payment_id;

  public CaptureResponse() {
    this(false, null, null, null);
  }

  public CaptureResponse(boolean success, String error_title, String error_description,
      String payment_id) {
    super(success, error_title, error_description);
    this.payment_id = payment_id;
  }

  public String getPaymentId() {
    return payment_id;
  }

  /**
   * A failed mock gets the description "Insufficient funds."; both outcomes carry payment id
   * "payment-id".
   */
  public static CaptureResponse mock(boolean success) {
    String error = success ? null : "Insufficient funds.";
    return new CaptureResponse(success, null, error, "payment-id");
  }
}
