/*
 * Holds the merchants from a directory response and draws each one as a MerchantListItem, marked
 * with favorite and geofence status, its open tab, the current location and whether the user can
 * open a tab there. Each update method replaces its state and calls notifyDataSetChanged so the
 * list redraws. lastPopulated records when merchants were last loaded, for getMsSinceLastUpdate.
 */
package com.squareup.cardcase.ui.adapter;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.list.MerchantListItem;
import com.squareup.image.BitmapFetcher;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.TabMonitors;
import com.squareup.tab.TabUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimal implementation of {@link MerchantAdapter}
 */
public class SimpleMerchantAdapter extends BaseAdapter implements MerchantAdapter {

  final MerchantListItem.Listener listener;
  final TabMonitors tabMonitors;
  final TabUtil tabUtil;
  /**
   * Null until updateFavorites runs; getView treats null as no favorites.
   */
  CardCaseMerchants favorites;
  Location location;

  final LayoutInflater inflater;
  final List<User> merchants;
  /**
   * The merchant-list cache taken from CardCaseBitmaps and passed to every list item.
   */
  final BitmapFetcher bitmaps;
  final boolean hideFavoriteBadge;
  /**
   * 0 means never populated or cleared since the last load.
   */
  private long lastPopulated;

  public SimpleMerchantAdapter(LayoutInflater inflater,
      TabMonitors tabMonitors,
      TabUtil tabUtil,
      CardCaseBitmaps bitmaps,
      MerchantListItem.Listener listener,
      Location location,
      boolean hideFavoriteBadge) {

    this.inflater = inflater;
    this.tabMonitors = tabMonitors;
    this.tabUtil = tabUtil;
    this.listener = listener;
    this.hideFavoriteBadge = hideFavoriteBadge;

    this.bitmaps = bitmaps.getMerchantListCache();
    this.merchants = new ArrayList<User>();

    this.location = location;
  }

  @Override
  public void updateFavorites(CardCaseMerchants favorites) {
    this.favorites = favorites;
    notifyDataSetChanged();
  }

  @Override public void updateLocation(Location location) {
    this.location = location;
    notifyDataSetChanged();
  }

  @Override public void clear() {
    merchants.clear();
    notifyDataSetChanged();
    // Reset so that getMsSinceLastUpdate reports 0 after a clear.
    lastPopulated = 0;
  }

  @Override public void updateMerchants(DirectoryMerchantsResponse response) {
    merchants.clear();
    merchants.addAll(response.getMerchants());
    notifyDataSetChanged();
    lastPopulated = System.currentTimeMillis();
  }

  @Override public long getMsSinceLastUpdate() {
    // Populated at 10,000 ms with the clock now at 12,500 gives 2,500; when never populated, the
    // result is 0.
    return lastPopulated != 0 ? System.currentTimeMillis() - lastPopulated : 0;
  }

  @Override public View getView(final int i, View recycled, ViewGroup parent) {
    final MerchantListItem view;
    // Recycled views are cast to MerchantListItem, so this adapter's rows must only ever receive
    // its own item views.
    if (recycled == null) {
      view = MerchantListItem.create(parent, inflater, listener, bitmaps, hideFavoriteBadge);
    } else {
      view = (MerchantListItem) recycled;
    }

    User merchant = getItem(i);
    boolean userIsNotMerchant = tabUtil.canUserOpenTabAtMerchant(merchant);
    boolean isFavorite = favorites != null && favorites.contains(merchant);
    // Evaluated only for favorites, so getMerchantCard is called only for merchants contained in
    // favorites.
    boolean geofenced = isFavorite && favorites.getMerchantCard(merchant).isGeofence();

    Tab openTab = tabMonitors.getOpenTabForMerchant(merchant.getId());
    view.update(merchant, location, userIsNotMerchant, openTab, isFavorite, geofenced);
    return view;
  }

  @Override public int getCount() {
    return merchants.size();
  }

  @Override public User getItem(int i) {
    return merchants.get(i);
  }

  @Override public long getItemId(int i) {
    // The id is the position, so ids change whenever the list is replaced.
    return i;
  }

  @Override public boolean isEmpty() {
    return merchants.isEmpty();
  }
}
