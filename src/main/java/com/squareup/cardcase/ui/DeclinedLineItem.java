/*
 * Receipt detail row for a declined entry. createView inflates the declined_line_item layout, and
 * bindView writes the time string given at construction into that layout's section header
 * subtitle.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.cardcase.R;
import com.squareup.ui.SectionHeader;
import com.squareup.widgets.list.ReceiptDetailListItem;

public class DeclinedLineItem implements ReceiptDetailListItem {
  private final String timeString;

  public DeclinedLineItem(String timeString) {
    this.timeString = timeString;
  }

  @Override public View createView(Context context, ViewGroup parent) {
    // Passing false keeps the inflated row detached; the parent is used only for layout
    // parameters.
    return LayoutInflater.from(context).inflate(R.layout.declined_line_item, parent, false);
  }

  @Override public void bindView(View view) {
    SectionHeader header = (SectionHeader) view.findViewById(R.id.section_header);
    header.setSubtitle(timeString);
  }
}
