/*
 * Describes a monetary incentive offered to an account: amount in cents, currency, expiry and
 * whether it is one-time use. Boxed types let every field be null when it was not supplied, and
 * the expiry is kept as a string and parsed by Times.parseDate on each getExpiresAt call.
 */
package com.squareup.server.account;

import com.squareup.util.Times;

import java.util.Date;

public class Incentive {
  private Integer available_amount_cents;
  private String currency_code;
  private String expires_at;
  private Boolean one_time_use;

  public Incentive() {
  }

  public Incentive(Integer availableAmountCents, String currencyCode, String expiresAt,
      Boolean oneTimeUse) {
    this.available_amount_cents = availableAmountCents;
    this.currency_code = currencyCode;
    this.expires_at = expiresAt;
    this.one_time_use = oneTimeUse;
  }

  public Integer getAvailableAmountCents() {
    return available_amount_cents;
  }

  public String getCurrencyCode() {
    return currency_code;
  }

  /**
   * Parses on every call rather than caching, so the result follows expires_at exactly.
   */
  public Date getExpiresAt() {
    return Times.parseDate(expires_at);
  }

  public Boolean getOneTimeUse() {
    return one_time_use;
  }
}
