/*
 * Backs a spinner with four fixed labels. getItem returns a label's string resource id as an
 * Integer. The closed spinner and its drop-down share bindText and differ only in the row layout.
 * Positions index MODES directly, so reordering the array changes which position each entry has.
 */
package com.squareup.cardcase.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.cardcase.R;

/**
 * The pay home's action-bar navigation list. Each item is the string resource id of its label;
 * the account entry is at position 3.
 */
public class PayViewModeAdapter extends BaseAdapter {
  private static final int[] MODES = {
      R.string.pay_home_menu_directory,
      R.string.pay_home_menu_map,
      R.string.pay_home_menu_favorites,
      R.string.pay_home_menu_account
  };

  private final LayoutInflater inflater;

  /** Takes the action bar's themed context, so the rows match the action bar. */
  public PayViewModeAdapter(Context themedContext) {
    inflater = LayoutInflater.from(themedContext);
  }

  @Override public int getCount() {
    return MODES.length;
  }

  @Override public Object getItem(int position) {
    // Autoboxes the resource id to an Integer.
    return MODES[position];
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    return bindText(position, convertView, parent,
        com.actionbarsherlock.R.layout.sherlock_spinner_item);
  }

  @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return bindText(position, convertView, parent,
        com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
  }

  private View bindText(int position, View convertView, ViewGroup parent, int layoutId) {
    // A recycled row is reused and only its text is replaced, so both layouts need an
    // android.R.id.text1 TextView.
    View view = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
    TextView text = (TextView) view.findViewById(android.R.id.text1);
    // setText(int) resolves the resource id to its label.
    text.setText(MODES[position]);
    return view;
  }
}
