/*
 * Refund row: the label comes from a string resource, and a minus sign is prefixed to the
 * formatted amount, so the row reads "-" followed by Amount's text.
 */
package com.squareup.widgets.list;

import android.content.Context;

import com.squareup.core.R;

/**
 * Receipt row for a refund; the amount is shown as negative.
 */
public class ReceiptLineRefundItem extends AmountLineItem {
  public ReceiptLineRefundItem(int refundCents) {
    super(refundCents);
  }

  @Override protected String getLabel(Context context) {
    return context.getString(R.string.receipt_line_refund);
  }

  @Override protected String getAmountText() {
    return "-" + super.getAmountText();
  }
}
