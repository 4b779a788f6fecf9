/*
 * Maps card brands to and from lowercase names through two lookup maps, both filled once by
 * register in the static block, and builds bullet-masked card numbers. After class initialization
 * the maps are only read.
 */
package com.squareup.common;

import com.squareup.Card;

import java.util.HashMap;
import java.util.Map;

public final class CardBrands {
  private static final Map<String, Card.Brand> brandsByName = new HashMap<String, Card.Brand>();
  private static final Map<Card.Brand, String> namesByBrand = new HashMap<Card.Brand, String>();

  static {
    register("visa", Card.Brand.VISA);
    register("mastercard", Card.Brand.MASTER_CARD);
    register("discover", Card.Brand.DISCOVER);
    register("discover_diners", Card.Brand.DISCOVER_DINERS);
    register("american_express", Card.Brand.AMERICAN_EXPRESS);
    register("jcb", Card.Brand.JCB);
    register("unknown", Card.Brand.UNKNOWN);
  }

  private CardBrands() {
  }

  public static Card.Brand brandForName(String name) {
    Card.Brand brand = brandsByName.get(name);
    // Any name that was never registered, null included, falls back to UNKNOWN instead of null.
    return brand == null ? Card.Brand.UNKNOWN : brand;
  }

  public static String nameForBrand(Card.Brand brand) {
    // A brand that was never registered yields null here, unlike the UNKNOWN fallback of
    // brandForName.
    return namesByBrand.get(brand);
  }

  /**
   * @return a masked card number, e.g. "•••• •••• •••• 1234"
   */
  public static String maskNumber(Card.Brand brand, String number) {
    StringBuilder builder = new StringBuilder();
    switch (brand) {
      case AMERICAN_EXPRESS:
        builder.append("\u2022\u2022\u2022\u2022 ")
            .append("\u2022\u2022\u2022\u2022\u2022\u2022 ")
            .append("\u2022\u2022\u2022\u2022\u2022");
        break;
      default:
        builder.append("\u2022\u2022\u2022\u2022 ")
            .append("\u2022\u2022\u2022\u2022 ")
            .append("\u2022\u2022\u2022\u2022 ")
            .append("\u2022\u2022\u2022\u2022");
    }
    // The template is four groups of four bullets, or 4-6-5 for AMERICAN_EXPRESS, and its tail is
    // overwritten by the number's last characters. For example, with three unmasked digits and the
    // number "99", digitCount is 2 and the result is "•••• •••• •••• ••99". A null number leaves
    // the template fully masked.
    if (number != null) {
      int digitCount = Math.min(number.length(), brand.unmaskedDigits());
      String lastDigits = number.substring(number.length() - digitCount);
      builder.replace(builder.length() - digitCount, builder.length(), lastDigits);
    }
    return builder.toString();
  }

  private static void register(String name, Card.Brand brand) {
    brandsByName.put(name, brand);
    namesByBrand.put(brand, name);
  }
}
