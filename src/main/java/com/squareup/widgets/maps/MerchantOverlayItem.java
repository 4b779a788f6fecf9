/*
 * A map item that keeps its merchant, positioned at the merchant's location converted to
 * microdegrees, with the name as title and the id as snippet.
 */
package com.squareup.widgets.maps;

import com.google.android.maps.OverlayItem;
import com.squareup.server.User;

public class MerchantOverlayItem extends OverlayItem {
  private final User merchant;

  public MerchantOverlayItem(User merchant) {
    super(Maps.getGeoPoint(merchant.getLocation()), merchant.getName(), merchant.getId());

    this.merchant = merchant;
  }

  public User getMerchant() {
    return merchant;
  }
}
