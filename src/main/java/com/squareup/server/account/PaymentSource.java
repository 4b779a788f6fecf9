/*
 * Describes a payment method on the account: id, type, card suffix and brand, signature image, the
 * merchant that linked it, and where it came from. The origin is kept as its JSON string,
 * converted from the Origin enum in the constructor and back in getOrigin. active is the only
 * field that can change after construction.
 */
package com.squareup.server.account;

import com.squareup.server.User;

import java.io.Serializable;

public class PaymentSource implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String type;
  private final String card_suffix;
  private final String card_brand;
  private boolean active;
  private final String signature_image_url;
  private final User linking_merchant;
  private final String origin;

  public enum Origin {
    /**
     * UNRECOGNIZED is the fallback for any string that matches no other constant.
     */
    IN_APP("in_app"), ONE_SWIPE("one_swipe"), UNRECOGNIZED("<unrecognized>");

    private final String jsonString;

    private Origin(String jsonString) {
      this.jsonString = jsonString;
    }

    public String getJsonString() {
      return jsonString;
    }

    /**
     * Linear match on the JSON string; null or unknown input returns UNRECOGNIZED, and
     * "<unrecognized>" itself maps back to UNRECOGNIZED.
     */
    public static Origin fromJsonString(String jsonString) {
      for (Origin origin : values()) {
        if (origin.jsonString.equals(jsonString)) return origin;
      }
      return UNRECOGNIZED;
    }
  }

  public PaymentSource() {
    this(null, null, null, null, false, null, null, Origin.UNRECOGNIZED);
  }

  /**
   * origin must not be null, since its JSON string is read here.
   */
  public PaymentSource(String id, String type, String cardSuffix, String cardBrand, boolean active,
      String signatureImageUrl, User linkingMerchant, Origin origin) {
    this.id = id;
    this.type = type;
    this.card_suffix = cardSuffix;
    this.card_brand = cardBrand;
    this.active = active;
    this.signature_image_url = signatureImageUrl;
    this.linking_merchant = linkingMerchant;
    this.origin = origin.getJsonString();
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getCardSuffix() {
    return card_suffix;
  }

  public String getCardBrand() {
    return card_brand;
  }

  public String getSignatureImageUrl() {
    return signature_image_url;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public User getLinkingMerchant() {
    return linking_merchant;
  }

  public Origin getOrigin() {
    return Origin.fromJsonString(origin);
  }
}
