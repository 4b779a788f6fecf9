/*
 * Keeps the merchant pins shown on a map, each using the map_pin drawable anchored at its bottom
 * center. The list is what ItemizedOverlay reads by index through createItem and size. The id set
 * mirrors the list so that each merchant id is added at most once. Every change calls populate and
 * then resets the last focused index.
 */
package com.squareup.widgets.maps;

import android.content.Context;
import android.graphics.Canvas;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.squareup.cardcase.R;
import com.squareup.server.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MerchantItemizedOverlay extends ItemizedOverlay<MerchantOverlayItem> {

  protected final List<MerchantOverlayItem> overlays = new ArrayList<MerchantOverlayItem>();

  private final Set<String> overlayMerchantIds = new HashSet<String>();

  public MerchantItemizedOverlay(Context context) {
    super(boundCenterBottom(context.getResources().getDrawable(R.drawable.map_pin)));
  }

  @Override protected MerchantOverlayItem createItem(int i) {
    return overlays.get(i);
  }

  @Override public int size() {
    return overlays.size();
  }

  /**
   * Returns the last newly added item. It returns null when the list is null or every merchant is
   * already present. For example, ids [a, b] with a already shown adds only b and returns b.
   */
  public MerchantOverlayItem addOverlays(List<User> merchants) {
    MerchantOverlayItem result = null;
    if (merchants != null) {
      for (User merchant : merchants) {
        String merchantId = merchant.getId();
        if (!overlayMerchantIds.contains(merchantId)) {
          MerchantOverlayItem item = new MerchantOverlayItem(merchant);
          overlays.add(item);
          overlayMerchantIds.add(item.getMerchant().getId());
          result = item;
        }
      }
      // Runs even when nothing new was added.
      doPopulate();
    }
    return result;
  }

  /**
   * Passing false keeps only the focused item and its id. A later addOverlays call containing that
   * merchant therefore skips it.
   */
  public void clear(boolean clearFocused) {
    if (clearFocused) {
      overlays.clear();
      overlayMerchantIds.clear();
      setFocus(null);
    } else {
      Iterator<MerchantOverlayItem> overlayItemIterator = overlays.iterator();
      while (overlayItemIterator.hasNext()) {
        MerchantOverlayItem item = overlayItemIterator.next();
        if (item != getFocus()) {
          overlayItemIterator.remove();
          overlayMerchantIds.remove(item.getMerchant().getId());
        }
      }
    }

    doPopulate();
  }

  private void doPopulate() {
    populate();
    // Clears the remembered focus index after the list changes, because old indices may now point
    // at different items.
    setLastFocusedIndex(-1);
  }

  @Override public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
    // The shadow pass is skipped, so pins are drawn without shadows.
    if (!shadow) {
      super.draw(canvas, mapView, shadow);
    }
  }
}
