/*
 * Carries the server's reply about a refund. It holds the SimpleResponse success, title and
 * message plus the refund's id, status text, amount in cents, reason, and creation and processing
 * timestamps. Refund's copying constructor reads the timestamps and status here as plain strings.
 */
package com.squareup.server.payment;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;

/**
 * Response for the /payments/{payment_id}/refund endpoint.
 */
public class RefundResponse extends SimpleResponse implements Serializable {

  /**
   * Reports success, with every refund field null and the amount zero.
   */
  public RefundResponse() {
    this(true, null, null, null, null, 0, null, null, null);
  }

  public RefundResponse(boolean success, String title, String message, String id, String status,
      int amountCents, String reason, String createdAt, String processedAt) {
    super(success, title, message);

    this.id = id;
    this.status = status;
    amount_cents = amountCents;
    this.reason = reason;
    created_at = createdAt;
    processed_at = processedAt;
  }

  private final String id;
  private final String status;
  private final int amount_cents;
  private final String reason;
  private final String created_at;
  private final String processed_at;

  public String getId() {
    return id;
  }

  public String getStatus() {
    return status;
  }

  public int getAmount_cents() {
    return amount_cents;
  }

  public String getReason() {
    return reason;
  }

  public String getCreated_at() {
    return created_at;
  }

  public String getProcessed_at() {
    return processed_at;
  }
}
