/*
 * Tip row that only supplies its label, from a string resource; AmountLineItem does the rest.
 */
package com.squareup.widgets.list;

import android.content.Context;

import com.squareup.core.R;

/**
 * Receipt row for the tip.
 */
public class TipItem extends AmountLineItem {
  public TipItem(int tipCents) {
    super(tipCents);
  }

  @Override protected String getLabel(Context context) {
    return context.getString(R.string.receipt_line_tip);
  }
}
