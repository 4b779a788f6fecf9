/*
 * Tax row whose label is the tax string resource, followed by a space and the name when the name
 * is not blank; for example, name "8.5%" gives the label plus " 8.5%".
 */
package com.squareup.widgets.list;

import android.content.Context;

import com.squareup.core.R;
import com.squareup.util.Strings;

/**
 * Receipt row for the tax. The name, if not blank, is shown after the label (e.g. a rate).
 */
public class TaxItem extends AmountLineItem {
  private final String name;

  public TaxItem(String name, int taxCents) {
    super(taxCents);
    this.name = name;
  }

  @Override protected String getLabel(Context context) {
    String label = context.getString(R.string.receipt_line_tax);
    return Strings.isBlank(name) ? label : label + " " + name;
  }
}
