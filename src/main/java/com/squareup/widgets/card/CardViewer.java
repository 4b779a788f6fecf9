/*
 * Shows a card compactly, as a brand silhouette beside a masked number built from the brand and a
 * number suffix.
 */
package com.squareup.widgets.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.common.CardBrands;
import com.squareup.Card;
import com.squareup.core.R;

/**
 * View that compactly shows a card: its brand silhouette and its masked number.
 */
public class CardViewer extends LinearLayout {

  private final TextView cardNumber;
  private final CardBrandIndicator brandIndicator;

  public CardViewer(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.core_card_viewer, this, true);

    cardNumber = (TextView) findViewById(R.id.card_number);
    brandIndicator = (CardBrandIndicator) findViewById(R.id.brand_indicator);
  }

  public void setCardInfo(Card.Brand cardBrand, String cardNumberSuffix) {
    // A null brand shows the blank icon and clears the number text; otherwise
    // CardBrands.maskNumber formats the suffix for that brand.
    if (cardBrand == null) {
      brandIndicator.setBrand(null, null);
      cardNumber.setText(null);
    } else {
      brandIndicator.setBrand(cardBrand, CardBrandIndicator.CardIndicatorType.SILHOUETTE);
      cardNumber.setText(CardBrands.maskNumber(cardBrand, cardNumberSuffix));
    }
  }
}
