/*
 * Total row: takes its label from a string resource and overrides isBold, so
 * AmountLineItem.bindView bolds both the label and the amount.
 */
package com.squareup.widgets.list;

import android.content.Context;

import com.squareup.core.R;

/**
 * Receipt row for the total amount paid, drawn in bold.
 */
public class ReceiptLineTotalItem extends AmountLineItem {
  public ReceiptLineTotalItem(int totalCents) {
    super(totalCents);
  }

  @Override protected String getLabel(Context context) {
    return context.getString(R.string.receipt_line_total);
  }

  @Override protected boolean isBold() {
    return true;
  }
}
