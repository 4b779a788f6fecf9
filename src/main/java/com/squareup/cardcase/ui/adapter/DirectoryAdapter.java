/*
 * Adds an optional curated-merchant gallery row at the top and a footer row at the bottom to the
 * merchant list of SimpleMerchantAdapter. When the gallery has merchants, row 0 is the gallery,
 * the next rows are merchants and the last row is the footer; otherwise merchants start at row 0.
 * The gallery and footer are single view instances returned as they are, without recycling. The
 * gallery holds at most five merchants.
 */
package com.squareup.cardcase.ui.adapter;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.list.MerchantListFooter;
import com.squareup.cardcase.ui.list.MerchantListItem;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.tab.TabMonitors;
import com.squareup.tab.TabUtil;
import com.squareup.widgets.CuratedMerchantsGallery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryAdapter extends SimpleMerchantAdapter {

  private static final int GALLERY_ROW_TYPE = 0;
  private static final int NEARBY_MERCHANT_ROW_TYPE = 1;
  private static final int FOOTER_ROW_TYPE = 2;

  private CuratedMerchantsGallery curatedMerchantsGallery;

  private MerchantListFooter footer;

  public DirectoryAdapter(LayoutInflater inflater,
                          TabMonitors tabMonitors,
                          TabUtil tabUtil,
                          CardCaseBitmaps bitmaps,
                          MerchantListItem.Listener listener, Location location,
                          CuratedMerchantsGallery curatedMerchantsGallery,
                          MerchantListFooter footer) {
    super(inflater, tabMonitors, tabUtil, bitmaps, listener, location, false);
    this.curatedMerchantsGallery = curatedMerchantsGallery;
    this.curatedMerchantsGallery.setParentAdapter(this);
    this.footer = footer;
  }

  /**
   * The footer is always counted. For example, 2 curated and 4 nearby merchants give 1 + 4 + 1 = 6
   * rows; with no curated merchants they give 5 rows, and an empty list still has 1 row.
   */
  @Override public int getCount() {
    int count = 0;
    if (hasCuratedMerchants()) {
      count += 1;
    }
    count += merchants.size() + 1;
    return count;
  }

  @Override public int getViewTypeCount() {
    return 3;
  }

  /**
   * With a gallery and 6 rows, row 0 is the gallery, row 5 is the footer and rows 1 to 4 are
   * merchants.
   */
  @Override public int getItemViewType(int i) {
    return hasCuratedMerchants() && i == 0 ? GALLERY_ROW_TYPE :
        i == (getCount() - 1) ? FOOTER_ROW_TYPE : NEARBY_MERCHANT_ROW_TYPE;
  }

  /**
   * Returns null for the gallery and footer rows. With a gallery, position 3 maps to
   * merchants.get(2).
   */
  @Override public User getItem(int position) {
    return position >= getPositionOffset() && position != getCount() - 1 ? merchants.get(position -
        getPositionOffset()) : null;
  }

  @Override public View getView(int i, View convertView, ViewGroup parent) {
    int type = getItemViewType(i);
    View view;
    switch (type) {
      case GALLERY_ROW_TYPE: {
        view = curatedMerchantsGallery;
        break;

      }
      case NEARBY_MERCHANT_ROW_TYPE: {
        // The parent getView calls getItem(i), which resolves to the override above, so the
        // gallery offset applies.
        view = super.getView(i, convertView, parent);
        break;
      }
      case FOOTER_ROW_TYPE: {
        view = footer;
        break;
      }
      default:
        view = null;
    }

    return view;
  }

  @Override public void clear() {
    // The gallery is emptied before super.clear() notifies the list, so getCount already excludes
    // the gallery row when the list redraws.
    curatedMerchantsGallery.setCuratedMerchants(Collections.<User>emptyList());
    super.clear();
  }

  @Override public void updateMerchants(DirectoryMerchantsResponse response) {
    // The gallery is updated before super.updateMerchants notifies, so the row count and offsets
    // match the new data.
    List<User> curatedMerchants = response.getCuratedMerchants();
    if (curatedMerchants != null) {
      curatedMerchants = truncate(curatedMerchants, 5);
    }
    curatedMerchantsGallery.setCuratedMerchants(curatedMerchants);
    super.updateMerchants(response);
  }

  private int getPositionOffset() {
    return hasCuratedMerchants() ? 1 : 0;
  }

  private boolean hasCuratedMerchants() {
    return !curatedMerchantsGallery.isEmpty();
  }

  /**
   * Works on a copy, so the caller's list is unchanged. A list of 8 with i = 5 loses indices 7, 6
   * and 5; a list of 5 or fewer is returned whole.
   */
  private static <T> List<T> truncate(List<T> list, int i) {
    List<T> result = new ArrayList<T>(list);
    // Remove from the end so no element is skipped when indices shift.
    for (int j = result.size() - 1; j >= i; j--) {
      result.remove(j);
    }
    return result;
  }
}
