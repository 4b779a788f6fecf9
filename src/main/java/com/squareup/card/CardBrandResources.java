/*
 * Maps each registered card brand to a fixed bundle of Android drawable and string resource IDs.
 * The bundles are built once in the static block and read through forBrand. Each bundle holds a
 * color icon, a disabled icon, a security-code icon, two silhouette icons, and a long and a short
 * name. The constructor is private, so every bundle comes from the table here. A brand with no
 * entry, including null, ends in an AssertionError rather than a fallback.
 */
package com.squareup.card;

import com.squareup.Card;
import com.squareup.core.R;

import java.util.EnumMap;
import java.util.Map;

public class CardBrandResources {
  public final int iconColor;
  public final int iconDisabled;
  /**
   * Only American Express gets its own security icon; every other entry shares the default one.
   */
  public final int securityIcon;
  public final int iconSilhouette;
  /**
   * Every entry passes the same drawable here as for iconSilhouette.
   */
  public final int iconSilhouetteAlt;
  public final int nameRes;
  /**
   * Differs from nameRes only for American Express.
   */
  public final int shortNameRes;

  /**
   * get(null) on an EnumMap returns null rather than throwing, so forBrand turns a null brand into
   * an AssertionError.
   */
  private static Map<Card.Brand, CardBrandResources> RESOURCES_BY_BRAND =
      new EnumMap<Card.Brand, CardBrandResources>(Card.Brand.class);

  static {
    RESOURCES_BY_BRAND.put(Card.Brand.VISA, new CardBrandResources(
        R.drawable.core_card_icon_visa_color,
        R.drawable.core_card_icon_visa_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_visa_silhouette,
        R.drawable.core_card_icon_visa_silhouette,
        R.string.card_brand_visa,
        R.string.card_brand_visa));
    RESOURCES_BY_BRAND.put(Card.Brand.MASTER_CARD, new CardBrandResources(
        R.drawable.core_card_icon_mastercard_color,
        R.drawable.core_card_icon_mastercard_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_mastercard_silhouette,
        R.drawable.core_card_icon_mastercard_silhouette,
        R.string.card_brand_mastercard,
        R.string.card_brand_mastercard));
    RESOURCES_BY_BRAND.put(Card.Brand.AMERICAN_EXPRESS, new CardBrandResources(
        R.drawable.core_card_icon_amex_color,
        R.drawable.core_card_icon_amex_disabled,
        R.drawable.core_card_icon_amex_security,
        R.drawable.core_card_icon_amex_silhouette,
        R.drawable.core_card_icon_amex_silhouette,
        R.string.card_brand_amex,
        R.string.card_brand_amex_short));
    RESOURCES_BY_BRAND.put(Card.Brand.DISCOVER, new CardBrandResources(
        R.drawable.core_card_icon_discover_color,
        R.drawable.core_card_icon_discover_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_discover_silhouette,
        R.drawable.core_card_icon_discover_silhouette,
        R.string.card_brand_discover,
        R.string.card_brand_discover));
    // DISCOVER_DINERS reuses the Discover icons and name, so both brands look the same.
    RESOURCES_BY_BRAND.put(Card.Brand.DISCOVER_DINERS, new CardBrandResources(
        R.drawable.core_card_icon_discover_color,
        R.drawable.core_card_icon_discover_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_discover_silhouette,
        R.drawable.core_card_icon_discover_silhouette,
        R.string.card_brand_discover,
        R.string.card_brand_discover));
    RESOURCES_BY_BRAND.put(Card.Brand.JCB, new CardBrandResources(
        R.drawable.core_card_icon_jcb_color,
        R.drawable.core_card_icon_jcb_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_jcb_silhouette,
        R.drawable.core_card_icon_jcb_silhouette,
        R.string.card_brand_jcb,
        R.string.card_brand_jcb));
    // UNKNOWN maps to the default icons, which gives unrecognized cards a generic look instead of
    // an error.
    RESOURCES_BY_BRAND.put(Card.Brand.UNKNOWN, new CardBrandResources(
        R.drawable.core_card_icon_default_color,
        R.drawable.core_card_icon_default_disabled,
        R.drawable.core_card_icon_default_security,
        R.drawable.core_card_icon_default_silhouette,
        R.drawable.core_card_icon_default_silhouette,
        R.string.card_brand_unknown,
        R.string.card_brand_unknown));
  }

  /**
   * The argument order must match the field order, since all seven are plain ints and a swap would
   * not fail to compile.
   */
  private CardBrandResources(int iconColor, int iconDisabled, int securityIcon, int iconSilhouette,
      int iconSilhouetteAlt, int nameRes, int shortNameRes) {
    this.iconColor = iconColor;
    this.iconDisabled = iconDisabled;
    this.securityIcon = securityIcon;
    this.iconSilhouette = iconSilhouette;
    this.iconSilhouetteAlt = iconSilhouetteAlt;
    this.nameRes = nameRes;
    this.shortNameRes = shortNameRes;
  }

  public static CardBrandResources forBrand(Card.Brand brand) {
    CardBrandResources res = RESOURCES_BY_BRAND.get(brand);
    // A null means the brand was never put in the static block, so a Card.Brand value with no
    // entry throws on every lookup.
    if (res == null) {
      throw new AssertionError("Unknown brand: " + brand);
    }
    return res;
  }
}
