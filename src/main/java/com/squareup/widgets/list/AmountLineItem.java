/*
 * Shared base for receipt rows that pair a label with a money amount. createView inflates the
 * common amount layout, and bindView fills it through three hooks that subclasses override:
 * getLabel (required), getAmountText and isBold. The amount is held in cents and formatted through
 * Amount only when the view is bound.
 */
package com.squareup.widgets.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.Amount;
import com.squareup.core.R;

/**
 * Receipt row with a label on the left and an amount on the right; the base of the tax, tip,
 * total and refund rows.
 */
abstract class AmountLineItem implements ReceiptDetailListItem {
  private final int cents;

  AmountLineItem(int cents) {
    this.cents = cents;
  }

  /** The label shown left of the amount. */
  protected abstract String getLabel(Context context);

  /** The amount text; subclasses may mark it, e.g. as negative. */
  protected String getAmountText() {
    return Amount.of(cents).getFormatted();
  }

  /** Whether the row is drawn in bold, as the total is. */
  protected boolean isBold() {
    return false;
  }

  @Override public View createView(Context context, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.receipt_line_amount_item, parent, false);
  }

  @Override public void bindView(View view) {
    TextView label = (TextView) view.findViewById(R.id.receipt_line_label);
    TextView amount = (TextView) view.findViewById(R.id.receipt_line_amount);
    label.setText(getLabel(view.getContext()));
    amount.setText(getAmountText());
    if (isBold()) {
      // Passing the current typeface keeps its family and only adds the bold style.
      label.setTypeface(label.getTypeface(), Typeface.BOLD);
      amount.setTypeface(amount.getTypeface(), Typeface.BOLD);
    }
  }
}
