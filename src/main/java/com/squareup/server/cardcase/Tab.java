/*
 * Models a tab between a customer and a merchant: amounts in cents, the two agreement flags, the
 * parties, items, timestamps and loyalty text. The status is stored as its JSON string and parsed
 * back to a Status on each query. Each is... helper reads that parsed value, some together with
 * the amount and itemizations. isDifferent compares only the fields that signal an update, and
 * compareTo orders tabs by id.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.payment.Itemization;
import com.squareup.server.payment.TipOption;
import com.squareup.util.Objects;
import com.squareup.util.Times;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class Tab extends SimpleResponse implements Serializable, Comparable<Tab> {
  private static final long serialVersionUID = 0L;
  private static final Logger log = Logger.getLogger(Tab.class.getName());

  // Simple JSON <=> Model wrappers
  private final String id;
  private final boolean customer_agreed;
  private final boolean merchant_agreed;
  private final int amount_cents;
  private final int authorized_amount_cents;
  private final int subtotal_amount_cents;
  private final int remaining_incentive_amount_cents;
  private final int tax_cents;
  private final int tip_amount_cents;
  private final List<TipOption> tipping_options;
  private final User merchant;
  private final User customer;
  private final List<Itemization> itemizations;
  private final String created_at;
  private final String closed_at;
  private final String status;
  private final String loyalty_text;
  private final boolean regular_customer;
  private final String regular_customer_text;

  // Simple JSON <=> Model wrapper
  @SuppressWarnings("UnusedDeclaration")
  Tab() {
    // Defaults for deserialization: zero amounts, null references and the status string "unknown".
    this(null, false, false, 0, 0, 0, 0, null, null, null, null, null, null, Status.UNKNOWN, null,
        false, null);
  }

  /**
   * Keeps only the id and agreement flags; every amount is zero, so the subtotal is 0 too.
   */
  public Tab(String id, boolean customerAgreed, boolean merchantAgreed) {
    this(id, customerAgreed, merchantAgreed, 0, 0, 0, 0, null, null, null, null, null, null,
        Status.UNKNOWN, null, false, null);
  }

  /**
   * Failure form with every field blank. The null status string is read by getStatus as UNKNOWN.
   */
  public Tab(boolean success, String error, String message) {
    super(success, error, message);
    id = null;
    customer_agreed = false;
    merchant_agreed = false;
    amount_cents = 0;
    authorized_amount_cents = 0;
    subtotal_amount_cents = 0;
    remaining_incentive_amount_cents = 0;
    tax_cents = 0;
    tipping_options = null;
    tip_amount_cents = 0;
    merchant = null;
    customer = null;
    itemizations = null;
    status = null;
    created_at = null;
    closed_at = null;
    loyalty_text = null;
    regular_customer = false;
    regular_customer_text = null;
  }

  public Tab(String id, boolean customerAgreed, boolean merchantAgreed, int amountCents,
      int authorizedCents, int taxCents, int tipCents, List<TipOption> tipOptions, User merchant,
      User customer, List<Itemization> itemizations, String createdAt, String closedAt,
      Status status, String loyaltyText, boolean regularCustomer, String regularCustomerText) {
    // A tab built this way always counts as successful.
    super(true);
    this.id = id;
    customer_agreed = customerAgreed;
    merchant_agreed = merchantAgreed;
    amount_cents = amountCents;
    authorized_amount_cents = authorizedCents;
    // The subtotal is derived, not passed in: an amount of 1250 with tax 100 and tip 150 gives
    // 1000. Nothing checks that the result stays non-negative.
    subtotal_amount_cents = amountCents - taxCents - tipCents;
    // No constructor takes this value, so it stays 0 unless deserialization supplies it.
    remaining_incentive_amount_cents = 0;
    tax_cents = taxCents;
    tip_amount_cents = tipCents;
    tipping_options = tipOptions;
    this.merchant = merchant;
    this.customer = customer;
    this.itemizations = itemizations;
    created_at = createdAt;
    this.closed_at = closedAt;
    // Stores the JSON form of the status, such as "queued_for_processing" for QUEUED; status must
    // not be null.
    this.status = status.toJson();
    this.loyalty_text = loyaltyText;
    this.regular_customer = regularCustomer;
    this.regular_customer_text = regularCustomerText;
  }

  public String getId() {
    return id;
  }

  public boolean customerAgreed() {
    return customer_agreed;
  }

  public boolean merchantAgreed() {
    return merchant_agreed;
  }

  public int getAmountCents() {
    return amount_cents;
  }

  public int getSubtotalCents() {
    return subtotal_amount_cents;
  }

  public int getAuthorizedCents() {
    return authorized_amount_cents;
  }

  public int getRemainingIncentiveCents() {
    return remaining_incentive_amount_cents;
  }

  public int getTaxCents() {
    return tax_cents;
  }

  public int getTipCents() {
    return tip_amount_cents;
  }

  public User getMerchant() {
    return merchant;
  }

  public User getCustomer() {
    return customer;
  }

  public String getLoyaltyText() {
    return loyalty_text;
  }

  /**
   * Enumerated tab statuses as marked up in the JSON response.
   */
  public enum Status {
    /**
     * The two flags are complete, then exception. SETTLED, DECLINED and ERROR are complete, and of
     * those only DECLINED and ERROR are exceptions.
     */
    OPEN("open", false, false),
    QUEUED("queued_for_processing", false, false),
    PROCESSING("processing", false, false),
    CLOSED("closed", false, false),
    SETTLING("settling", false, false),
    SETTLED("settled", true, false),
    DECLINED("declined", true, true),
    ERROR("error", true, true),
    UNKNOWN("unknown", false, false);

    private final String json;
    private final boolean complete;
    private final boolean exception;

    Status(String json, boolean complete, boolean exception) {
      this.json = json;
      this.complete = complete;
      this.exception = exception;
    }

    /**
     * Scans the nine values in order. Any unmatched string, including null, yields UNKNOWN instead
     * of an exception.
     */
    public static Status fromJson(String json) {
      for (Status status : values()) {
        if (status.json.equals(json)) return status;
      }
      return UNKNOWN;
    }

    public String toJson() {
      return json;
    }
  }

  /**
   * Re-parses the stored string on every call rather than caching the enum.
   */
  Status getStatus() {
    return Status.fromJson(status);
  }

  public boolean isRunningWithItems() {
    // True for an open tab that has at least one item or a positive amount. getItemizations never
    // returns null, so the emptiness check never sees null.
    return isOpen() && (!getItemizations().isEmpty() || amount_cents > 0);
  }

  public boolean isOpen() {
    return getStatus() == Status.OPEN;
  }

  public boolean isComplete() {
    return getStatus().complete;
  }

  public boolean showDoneButton() {
    // CLOSED is not complete but still shows the button. SETTLED, DECLINED and ERROR show it too.
    return isComplete() || getStatus() == Status.CLOSED;
  }

  public boolean shouldShowAmount() {
    Status status = getStatus();
    return status == Status.SETTLED || status == Status.CLOSED;
  }

  public boolean isProcessing() {
    Status status = getStatus();
    return (status == Status.QUEUED || status == Status.PROCESSING || status == Status.SETTLING);
  }

  public boolean isSettled() {
    return getStatus() == Status.SETTLED;
  }

  public boolean isCanceled() {
    // A settled tab with a zero amount and no items counts as canceled. Any item or any nonzero
    // amount makes it an ordinary settlement.
    return getStatus() == Status.SETTLED && amount_cents == 0 && getItemizations().isEmpty();
  }

  public boolean isException() {
    return getStatus().exception;
  }

  public boolean hasFutureUpdates() {
    // Only complete statuses end updates, so OPEN, QUEUED, PROCESSING, CLOSED, SETTLING and
    // UNKNOWN all expect more.
    return !isComplete();
  }

  public List<TipOption> getTipOptions() {
    return tipping_options;
  }

  public List<Itemization> getItemizations() {
    // Null itemizations come back as an empty immutable list, so callers can test size and
    // emptiness directly.
    return itemizations != null ? itemizations : Collections.<Itemization>emptyList();
  }

  public boolean isRegularCustomer() {
    return regular_customer;
  }

  public String getRegularCustomerText() {
    return regular_customer_text;
  }

  public Date getCreatedAt() {
    // The timestamp is kept as a string and parsed by Times.parseDate on every call.
    return Times.parseDate(created_at);
  }

  public Date getClosedAt() {
    return Times.parseDate(closed_at);
  }

  // Compares only the fields that signal an update, rather than full equality.
  public boolean isDifferent(Tab newTab) {
    // A null newTab counts as different. Otherwise an update is flagged by any change in status,
    // closing time, id, item count, amount or tax. A change in tip, in the agreement flags, or in
    // item contents with the same count is not flagged.
    return newTab == null || this.getStatus() != newTab.getStatus() ||
        !Objects.equal(this.getClosedAt(), newTab.getClosedAt()) ||
        !Objects.equal(this.getId(), newTab.getId()) ||
        this.getItemizations()
            .size() != newTab.getItemizations().size() ||
        this.amount_cents != newTab.amount_cents ||
        this.tax_cents != newTab.tax_cents;
  }

  @Override public String toString() {
    return "Tab{" +
        "amount_cents=" + amount_cents +
        ", id='" + id + '\'' +
        ", customer_agreed=" + customer_agreed +
        ", merchant_agreed=" + merchant_agreed +
        ", authorized_amount_cents=" + authorized_amount_cents +
        ", subtotal_amount_cents=" + subtotal_amount_cents +
        ", tax_cents=" + tax_cents +
        ", tip_amount_cents=" + tip_amount_cents +
        ", tipping_options=" + tipping_options +
        ", merchant=" + merchant +
        ", customer=" + customer +
        ", itemizations=" + itemizations +
        ", status='" + status + '\'' +
        ", created_at='" + created_at + '\'' +
        ", closed_at='" + closed_at + '\'' +
        ", loyalty_text='" + loyalty_text + '\'' +
        ", regular_customer=" + regular_customer +
        ", regular_customer_text='" + regular_customer_text + '\'' +
        '}';
  }

  @Override public int compareTo(Tab tab) {
    // Orders by the natural order of the id strings; the id must be non-null on both tabs.
    return id.compareTo(tab.id);
  }
}
