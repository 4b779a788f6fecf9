/*
 * Shows one card-brand icon at a time. The constructor builds a front, a CVV and a silhouette icon
 * for each Brand from CardBrandResources, plus a blank icon. setBrand then picks one of these by
 * brand and CardIndicatorType. Each switch uses a zoom transition unless the styled attribute at
 * index 0 is false, in which case the change is immediate.
 */
package com.squareup.widgets.card;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.squareup.card.CardBrandResources;
import com.squareup.Card.Brand;
import com.squareup.core.R;
import com.squareup.widgets.IconFlipper;

import java.util.HashMap;
import java.util.Map;

import static com.squareup.Card.Brand.UNKNOWN;
import static com.squareup.widgets.card.CardBrandIndicator.CardIndicatorType.FRONT;
import static com.squareup.widgets.card.CardBrandIndicator.CardIndicatorType.SILHOUETTE;

public class CardBrandIndicator extends IconFlipper {

  public enum CardIndicatorType {
    FRONT, CVV, SILHOUETTE
  }

  private final boolean animate;

  private Brand brand = UNKNOWN;
  /**
   * Starts null, so the first setBrand call always differs from the current state and shows an
   * icon, even for UNKNOWN.
   */
  private CardIndicatorType cardIndicatorType;

  private Map<Brand, Icon> cardFronts;
  private Map<Brand, Icon> cardCvvs;
  private Map<Brand, Icon> cardSilhouettes;
  private Icon blankIcon;

  public CardBrandIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardBrandIndicator);
    animate = a.getBoolean(0, true);
    a.recycle();

    blankIcon = getBlankIcon();

    setFocusable(false);
    setClickable(false);

    cardFronts = new HashMap<>();
    cardCvvs = new HashMap<>();
    cardSilhouettes = new HashMap<>();

    for (Brand brand : Brand.values()) {
      CardBrandResources images = CardBrandResources.forBrand(brand);
      cardFronts.put(brand, newIcon(images.iconColor));
      cardCvvs.put(brand, newIcon(images.securityIcon));
      cardSilhouettes.put(brand, newIcon(images.iconSilhouette));
    }

    // The blank icon is shown at creation even though brand is UNKNOWN, and it stays until
    // setBrand is first called.
    blankIcon.show(transition());
  }

  public Brand getBrand() {
    return brand;
  }

  public void setBrand(Brand brand, CardIndicatorType type) {
    // A call that repeats the current brand and type does nothing, so no transition is replayed.
    if (this.brand != brand || this.cardIndicatorType != type) {
      this.brand = brand;
      cardIndicatorType = type;
      // A null brand shows the blank icon whatever the type. Any type other than FRONT or
      // SILHOUETTE, null included, shows the CVV icon.
      if (brand == null) {
        blankIcon.show(transition());
      } else {
        if (FRONT == type) {
          cardFronts.get(brand).show(transition());
        } else if (SILHOUETTE == type) {
          cardSilhouettes.get(brand).show(transition());
        } else {
          cardCvvs.get(brand).show(transition());
        }
      }
    }
  }

  private Transition transition() {
    return animate ? Transition.ZOOM : Transition.IMMEDIATE;
  }
}
