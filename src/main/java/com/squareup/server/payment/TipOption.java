/*
 * Holds one suggested tip as a display label paired with its amount in cents.
 */
package com.squareup.server.payment;

import java.io.Serializable;

/**
 * Server-provided tip suggestion.
 */
public class TipOption implements Serializable {
  private static final long serialVersionUID = 0L;

  /**
   * Leaves the label null and the amount zero.
   */
  public TipOption() {
    this(null, 0);
  }

  public TipOption(String label, int cents) {
    this.label = label;
    this.tip_amount_cents = cents;
  }

  private final String label;
  private final int tip_amount_cents;

  public String getLabel() {
    return label;
  }

  public int getCents() {
    return tip_amount_cents;
  }
}
