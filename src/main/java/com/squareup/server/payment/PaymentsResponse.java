/*
 * Carries one page of payments together with the page size the caller asked for. The server may
 * send more entries than requested. getPayments trims the array down to the requested size,
 * hasMore reports whether extra entries arrived, and getLastPaymentId reads the id at the last
 * position inside the page.
 */
package com.squareup.server.payment;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Response for the /payments endpoint.
 */
public final class PaymentsResponse extends SimpleResponse implements Serializable {
  private static final long serialVersionUID = 0L;

  @SuppressWarnings("unused") private PaymentsResponse() {
  }

  /**
   * Shorthand for a successful response.
   */
  public PaymentsResponse(int requestedCount, Payment... payments) {
    this(true, requestedCount, payments);
  }

  public PaymentsResponse(boolean success, int requestedCount, Payment... payments) {
    super(success);
    this.requestedCount = requestedCount;
    this.payments = payments;
  }

  /**
   * The page size the caller asked for, set by a constructor or by setRequestedCount. All three
   * accessors below compare the array length against it.
   */
  private int requestedCount;

  @SerializedName("entities") public Payment[] payments;

  public Payment[] getPayments() {
    // Trim to the requested count; any extra result only signals that more exist (see hasMore).
    Payment[] trimmed = payments;
    // Example: with requestedCount 10 and 11 entries, the first 10 are copied. With 7 entries, min
    // keeps all 7, but they are still copied into a new array because the lengths differ.
    if (requestedCount != trimmed.length) {
      int actualSize = Math.min(trimmed.length, requestedCount);
      trimmed = new Payment[actualSize];
      System.arraycopy(payments, 0, trimmed, 0, actualSize);
    }
    return trimmed;
  }

  public void setRequestedCount(int count) {
    requestedCount = count;
  }

  public String getLastPaymentId() {
    // Returns null when fewer entries arrived than were requested. Otherwise it returns the id at
    // index requestedCount - 1, e.g. index 9 for a count of 10.
    return payments.length < requestedCount ? null : payments[requestedCount - 1].getPaymentId();
  }

  public boolean hasMore() {
    // True only when the server sent more entries than requested, e.g. 11 entries for a count of
    // 10.
    return payments.length > requestedCount;
  }
}
