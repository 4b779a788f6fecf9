/*
 * Holds one line item of a completed payment as immutable, serializable fields such as quantity,
 * price and tax in cents, currency, display name, color and image. Its only behavior is
 * getImageUrl, which hides placeholder images so callers such as Payment.getPrimaryItemization
 * treat them as having no image.
 */
package com.squareup.server.payment;

import java.io.Serializable;

public class Itemization implements Serializable {
  private static final long serialVersionUID = 0;

  private final String item_id;
  private final String item_version;
  private final int quantity;
  private final int price_cents;
  private final int tax_cents;
  private final String currency_code;
  private final String name;
  private final String color;
  private final String description;
  private final String image_url;
  private final String created_at;

  /**
   * The private no-argument constructor leaves every string null and every number zero; other
   * classes can only use the full constructor.
   */
  private Itemization() {
    this(null, null, 0, 0, 0, null, null, null, null, null, null);
  }

  /**
   * Description comes before color in the parameter order; each is still stored in its own field.
   */
  public Itemization(
      String item_id,
      String item_version,
      int quantity,
      int price_cents,
      int tax_cents,
      String currency_code,
      String name,
      String description,
      String color,
      String image_url,
      String created_at) {
    this.item_id = item_id;
    this.item_version = item_version;
    this.quantity = quantity;
    this.price_cents = price_cents;
    this.tax_cents = tax_cents;
    this.currency_code = currency_code;
    this.name = name;
    this.color = color;
    this.description = description;
    this.image_url = image_url;
    this.created_at = created_at;
  }

  public String getItemId() {
    return item_id;
  }

  public String getVersion() {
    return item_version;
  }

  public int getQuantity() {
    return quantity;
  }

  public int getPriceCents() {
    return price_cents;
  }

  public int getTaxCents() {
    return tax_cents;
  }

  public String getCurrencyCode() {
    return currency_code;
  }

  public String getName() {
    return name;
  }

  public String getColor() {
    return color;
  }

  public String getDescription() {
    return description;
  }

  public String getCreatedAt() {
    return created_at;
  }

  public String getImageUrl() {
    // A URL ending in spacer.gif, e.g. images/spacer.gif, reads as null, the same as a missing
    // one.
    return image_url == null || image_url.endsWith("spacer.gif") ? null : image_url;
  }
}
