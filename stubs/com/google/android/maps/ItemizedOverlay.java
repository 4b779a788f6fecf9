/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on, which no
 * package registry serves. An overlay of items that the subclass serves through size() and
 * createItem(int), read again on every populate(). Each item is drawn with the default marker at
 * its point (nothing in the shadow pass). A tap on an item's marker focuses that item; a tap
 * elsewhere clears the focus. Every change of focus, by tap or by setFocus, is reported to the
 * OnFocusChangeListener. No trackball or key handling, no per-item markers, no drawing order by
 * latitude. Only the members the app calls or overrides are here.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The subclass must call populate to copy its items into the list that draw and onTap read; until
 * then nothing is drawn or hit. setFocus stores the focused item's index in that list.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;
    private int lastFocusedIndex = -1;
    private OnFocusChangeListener onFocusChangeListener;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that the middle of its bottom edge sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again from the subclass; call it after every change to them. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getFocus() {
        return focus;
    }

    /** Focuses the item (null clears the focus) and tells the listener when the focus changed. */
    public void setFocus(Item item) {
        if (item == focus) return;
        focus = item;
        if (item != null) {
            lastFocusedIndex = items.indexOf(item);
        }
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChanged(this, item);
        }
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point pt = new Point();
        // Every item is hit-tested against the one default marker's bounds, so boundCenterBottom
        // or setBounds must have run first; with unset, empty bounds no tap ever hits.
        Rect bounds = defaultMarker.getBounds();
        // The last drawn marker is on top, so it is hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            projection.toPixels(item.getPoint(), pt);
            if (bounds.contains(tap.x - pt.x, tap.y - pt.y)) {
                setFocus(item);
                return true;
            }
        }
        setFocus(null);
        return false;
    }
}
