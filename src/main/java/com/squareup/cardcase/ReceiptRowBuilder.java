package com.squareup.cardcase;

import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.history.PaymentHistoryItem;

/**
 * Supplies the per-screen content for ReceiptHistoryRow.
 */
public interface ReceiptRowBuilder {
  /** Build the text to be displayed for the receipt row for the given item and return a boolean
   * for active */
  boolean setRowText(PaymentHistoryItem item, TextView priceView, TextView noteView);

  /** Set the place holder icon for a given payment history row. */
  void setPlaceHolder(ImageView imageView, PaymentHistoryItem item);

  /** Get the image URL to fetch and set on a payment history row */
  String getImageUrl(PaymentHistoryItem item);
}
