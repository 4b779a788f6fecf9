/*
 * Turns itemizations into receipt line items, one per itemization and in the same order, each
 * tagged with the same incentive id.
 */
package com.squareup.cardcase.ui.list;

import com.squareup.server.payment.Itemization;
import com.squareup.widgets.list.ReceiptLineItem;

import java.util.ArrayList;
import java.util.List;

public class DetailLists {

  public static List<ReceiptLineItem> createReceiptItems(List<Itemization> itemizations, int incentiveId) {
    List<ReceiptLineItem> toReturn = new ArrayList<ReceiptLineItem>();
    for (Itemization itemization : itemizations) {
      toReturn.add(new ReceiptLineItem(itemization, incentiveId));
    }
    return toReturn;
  }
}
