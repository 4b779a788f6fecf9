package com.squareup.server.shipping;

import com.squareup.server.SimpleResponse;

/**
 * Extension of a {@link SimpleResponse} that adds information about the
 * merchant's shipping address, if one exists.
 */
public class ShippingAddressStatus extends SimpleResponse {

  /** For GSON only. */
  @SuppressWarnings("unused") private ShippingAddressStatus() {
    // Starts as a failure with no address until gson fills the fields.
    this(false, null, null, null);
  }

  public ShippingAddressStatus(boolean success, String title, String message,
      ShippingAddress shippingAddress) {
    super(success, title, message);
    this.shipping_address = shippingAddress;
  }

  private final ShippingAddress shipping_address;

  /**
   * Null when the merchant has no shipping address on file.
   */
  public ShippingAddress getShippingAddress() {
    return shipping_address;
  }
}
