/*
 * Describes one line item as sent with a payment: item and variation ids, an integer item version,
 * quantity, price in cents, tax rate as text, currency and the categories it belongs to. Unlike
 * Itemization it is not Serializable and has no no-argument constructor.
 */
package com.squareup.server.payment;

public class PaymentItemization {

  private final String item_id;
  private final String item_variation_id;
  private final int item_version;
  private final String currency_code;
  private final int quantity;
  private final int price_cents;
  /**
   * The tax rate is kept as a string, not parsed into a number.
   */
  private final String tax_rate;
  private final ItemizationCategory[] item_categories;

  public PaymentItemization(String item_id, String item_variation_id,
      int item_version, int quantity, int price_cents, String tax_rate, String currency_code,
      ItemizationCategory[] item_categories) {
    this.item_id = item_id;
    this.item_variation_id = item_variation_id;
    this.item_version = item_version;
    this.quantity = quantity;
    this.price_cents = price_cents;
    this.tax_rate = tax_rate;
    this.currency_code = currency_code;
    this.item_categories = item_categories;
  }

  public String getItemId() {
    return item_id;
  }

  public String getItemVariationId() {
    return item_variation_id;
  }

  public int getItemVersion() {
    return item_version;
  }

  public int getQuantity() {
    return quantity;
  }

  public int getPriceCents() {
    return price_cents;
  }

  public String getTaxRate() {
    return tax_rate;
  }

  public String getCurrencyCode() {
    return currency_code;
  }

  public ItemizationCategory[] getItemCategories() {
    return item_categories;
  }

  /**
   * A category reference with id, version and name; the private no-argument constructor leaves
   * them null and zero.
   */
  public static class ItemizationCategory {

    private final String id;
    private final int version;
    private final String name;

    private ItemizationCategory() {
      this(null, 0, null);
    }

    public ItemizationCategory(String id, int version, String name) {
      this.id = id;
      this.version = version;
      this.name = name;
    }

    public String getId() {
      return id;
    }

    public int getVersion() {
      return version;
    }

    public String getName() {
      return name;
    }
  }
}
