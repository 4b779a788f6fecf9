/*
 * Receipt list item that draws a section header colored with the given color, titled with the
 * completion date in medium form, and subtitled with the time in short form.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.history.HistoryTimes;
import com.squareup.ui.SectionHeader;
import com.squareup.widgets.list.ReceiptDetailListItem;

import java.util.Date;

/**
 * A section header showing the date and time a receipt was completed.
 */
public class ReceiptDateTimeHeader implements ReceiptDetailListItem {
  private final Date dateCompleted;
  private final int color;

  public ReceiptDateTimeHeader(Date dateCompleted, int color) {
    this.dateCompleted = dateCompleted;
    this.color = color;
  }

  @Override public View createView(Context context, ViewGroup parent) {
    // The same color is passed for both of the header's color arguments.
    return new SectionHeader(context, color, color);
  }

  @Override public void bindView(View view) {
    SectionHeader header = (SectionHeader) view;
    // A null completion date leaves both the title and the subtitle empty rather than failing.
    header.setTitle(dateCompleted != null ? HistoryTimes.getMediumDate(view.getContext(), dateCompleted) : "");
    header.setSubtitle(dateCompleted != null ? HistoryTimes.getShortTime(view.getContext(), dateCompleted) : "");
  }
}
