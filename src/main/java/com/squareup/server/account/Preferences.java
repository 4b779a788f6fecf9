/*
 * Holds account preferences for tipping, tax and signature skipping, and is the response type for
 * the setPreferences call. Every field is a boxed or reference type, so null means the preference
 * was not supplied; the no-arg constructor sets all six to null, and AccountStatusResponse falls
 * back to such an instance. Tax rate and custom tip percentages are kept as strings, with the
 * percentages as an array.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;

public class Preferences extends SimpleResponse {
  private final Boolean tipping_enabled;
  private final Boolean tipping_use_custom_percentages;
  private final String[] tipping_custom_percentages;
  private final Boolean tax_enabled;
  private final String tax_rate;
  private final Boolean skip_signature;

  public Preferences() {
    this(null, null, null, null, null, null);
  }

  public Preferences(Boolean tippingEnabled, Boolean useCustomPercentages,
      String[] customPercentages, Boolean taxEnabled, String taxRate, Boolean skipSignature) {
    tipping_enabled = tippingEnabled;
    tipping_use_custom_percentages = useCustomPercentages;
    tipping_custom_percentages = customPercentages;
    tax_enabled = taxEnabled;
    tax_rate = taxRate;
    skip_signature = skipSignature;
  }

  /**
   * Returns null, not false, when tipping was not supplied, so unboxing it directly requires a
   * non-null value.
   */
  public Boolean isTippingEnabled() {
    return tipping_enabled;
  }

  public Boolean isUsingCustomTippingPercentages() {
    return tipping_use_custom_percentages;
  }

  /**
   * Returns the stored array itself, possibly null.
   */
  public String[] getCustomTippingPercentages() {
    return tipping_custom_percentages;
  }

  public Boolean isTaxEnabled() {
    return tax_enabled;
  }

  public String getTaxRate() {
    return tax_rate;
  }

  public Boolean getSkipSignature() {
    return skip_signature;
  }
}
