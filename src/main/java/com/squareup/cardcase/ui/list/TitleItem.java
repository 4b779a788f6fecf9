/*
 * A receipt-detail list entry that shows a fixed title string: createView inflates the title
 * layout without attaching it, and bindView writes the message into it.
 */
package com.squareup.cardcase.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.cardcase.R;
import com.squareup.widgets.list.ReceiptDetailListItem;

public class TitleItem implements ReceiptDetailListItem {

  private final String message;

  public TitleItem(String message) {
    this.message = message;
  }

  @Override public View createView(Context context, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.card_case_title_item, parent, false);
  }

  @Override public void bindView(View view) {
    // The root of the title layout must be a TextView, because the whole view is cast to one.
    TextView tv = (TextView) view;
    tv.setText(message);
  }
}
