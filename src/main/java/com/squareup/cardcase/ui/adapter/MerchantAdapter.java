/*
 * Extends ListAdapter with update hooks for favorites, location and directory responses.
 * notifyDataSetChanged is declared again so holders of the interface can refresh the list. The
 * nested Empty class meets the whole contract with no rows and updates that do nothing.
 */
package com.squareup.cardcase.ui.adapter;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;

/**
 * Adapter of a merchant list, fed with merchants, the user's favorites and location.
 */
public interface MerchantAdapter extends ListAdapter {
  void updateFavorites(CardCaseMerchants favorites);

  void updateLocation(Location location);

  /** Removes all merchants. */
  void clear();

  /** Replaces the merchants with those of the response. */
  void updateMerchants(DirectoryMerchantsResponse response);

  /** Milliseconds since the merchants were last updated, or 0 if they never were. */
  long getMsSinceLastUpdate();

  /**
   * Declared again because ListAdapter does not declare it; BaseAdapter supplies it in Empty.
   */
  void notifyDataSetChanged();

  /**
   * A list with no merchants that ignores updates; a stand-in until the real adapter is built.
   */
  public static class Empty extends BaseAdapter implements MerchantAdapter {
    @Override public void updateFavorites(CardCaseMerchants favorites) {
    }

    @Override public void updateLocation(Location location) {
    }

    @Override public void clear() {
    }

    @Override public void updateMerchants(DirectoryMerchantsResponse response) {
    }

    @Override public long getMsSinceLastUpdate() {
      // Zero is the 'never updated' value.
      return 0;
    }

    @Override public int getCount() {
      return 0;
    }

    @Override public Object getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      // The position serves as the id; with a count of zero no list asks for one.
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A list never asks for a view, since getCount is zero.
      return null;
    }
  }
}
