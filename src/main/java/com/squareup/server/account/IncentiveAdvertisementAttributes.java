/*
 * Reports whether geographic data is needed and which incentive offer token, if any, to use.
 */
package com.squareup.server.account;

import com.squareup.server.SimpleResponse;

public class IncentiveAdvertisementAttributes extends SimpleResponse {
  boolean geo_data_required;
  String incentive_offer_token;

  public boolean isGeoDataRequired() {
    return this.geo_data_required;
  }

  /**
   * Returns the token string itself, possibly null, not a boolean.
   */
  public String shouldOfferIncentive() {
    return this.incentive_offer_token;
  }
}
