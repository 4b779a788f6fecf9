/*
 * Holds a refund as its raw JSON strings and converts them on read. getStatus maps the lowercase
 * status text to a Status constant, falling back to NONE, and the date getters parse the
 * timestamps through Times.parseDate. A Refund can be built field by field or copied from a
 * RefundResponse.
 */
package com.squareup.server.payment;

import com.squareup.util.Times;

import java.io.Serializable;
import java.util.Date;

/**
 * Refund information for a particular {@link Payment}.
 */
public class Refund implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Each constant carries two flags, refunded and inProgress. REQUESTED and APPROVED set both,
   * COMPLETED sets only refunded, and REJECTED, FAILED and NONE set neither.
   */
  public enum Status {
    REQUESTED(true, true),
    APPROVED(true, true),
    REJECTED(false, false),
    COMPLETED(true, false),
    FAILED(false, false),

    NONE(false, false),;    // Not present or unknown status

    private final boolean refunded;
    private final boolean inProgress;

    Status(boolean refunded, boolean inProgress) {
      this.refunded = refunded;
      this.inProgress = inProgress;
    }

    public boolean isRefunded() {
      return refunded;
    }

    public boolean isInProgress() {
      return inProgress;
    }

    /**
     * Matches against the lowercased constant name, so "completed" maps to COMPLETED but
     * "COMPLETED" does not. Null or any unmatched text yields NONE.
     */
    public static Status fromJson(String string) {
      for (Status status : Status.values()) {
        if (status.name().toLowerCase().equals(string)) {
          return status;
        }
      }
      return NONE;
    }
  }

  /**
   * Shared instance for a payment without a refund. Its "none" status maps to NONE, and its amount
   * is -1.
   */
  public static final Refund NO_REFUND = new Refund("", -1, "", "none", null,
      null);

  public Refund() {
    this(null, 0, null, null, null, null);
  }

  public Refund(String id, int amountCents, String reason, String status, String createdAt,
      String processedAt) {
    this.id = id;
    amount_cents = amountCents;
    this.reason = reason;
    this.status = status;
    created_at = createdAt;
    processed_at = processedAt;
  }

  /**
   * Copies every field from the response, so the status stays raw text until getStatus maps it.
   */
  public Refund(RefundResponse response) {
    amount_cents = response.getAmount_cents();
    id = response.getId();
    reason = response.getReason();
    created_at = response.getCreated_at();
    processed_at = response.getProcessed_at();
    status = response.getStatus();
  }

  private final String id;
  private final int amount_cents;
  private final String reason;
  private final String status;
  private final String created_at;
  private final String processed_at;

  public String getId() {
    return id;
  }

  public int getAmountCents() {
    return amount_cents;
  }

  public String getReason() {
    return reason;
  }

  public Status getStatus() {
    return Status.fromJson(status);
  }

  public Date getCreatedAt() {
    return Times.parseDate(created_at);
  }

  public Date getProcessedAt() {
    return Times.parseDate(processed_at);
  }
}
