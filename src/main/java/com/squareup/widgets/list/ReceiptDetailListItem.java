package com.squareup.widgets.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a receipt detail list. The adapter asks the item for a new view, then has it fill the
 * view in.
 */
public interface ReceiptDetailListItem {
  /** Creates this row's view; it is not attached to the parent. */
  View createView(Context context, ViewGroup parent);

  /** Fills in a view made by {@link #createView}. */
  void bindView(View view);
}
