/*
 * Shows a list of receipt rows that cannot be selected, and asks each row to build and fill a
 * fresh view every time one is needed. replaceAll is the only way to change the rows, and it
 * redraws the list.
 */
package com.squareup.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.squareup.widgets.list.ReceiptDetailListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the rows of a receipt. Each row makes and fills its own view; rows are few, so views
 * are not recycled.
 */
public class ReceiptDetailAdapter extends BaseAdapter {
  private final Context context;
  private final List<ReceiptDetailListItem> items = new ArrayList<ReceiptDetailListItem>();

  public ReceiptDetailAdapter(Context context) {
    this.context = context;
  }

  /** Replaces all rows and redraws the list. */
  public void replaceAll(List<? extends ReceiptDetailListItem> newItems) {
    items.clear();
    // The rows are copied, so later changes to the caller's list do not reach the adapter.
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    return items.size();
  }

  @Override public ReceiptDetailListItem getItem(int position) {
    return items.get(position);
  }

  @Override public long getItemId(int position) {
    // The position doubles as the id, so ids change when the rows are replaced.
    return position;
  }

  /** Rows of different classes have different views, so none are handed back for reuse. */
  @Override public int getItemViewType(int position) {
    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
  }

  /** Receipt rows are for display only. */
  @Override public boolean areAllItemsEnabled() {
    return false;
  }

  @Override public boolean isEnabled(int position) {
    return false;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ReceiptDetailListItem item = getItem(position);
    // convertView is never used, in line with getItemViewType.
    View view = item.createView(context, parent);
    item.bindView(view);
    return view;
  }
}
