/*
 * Shows a static map image fetched for a marker's location, with a pin placed over its center once
 * the image arrives. The fetch starts in render, which runs after setData and after each layout.
 * render only fetches when a marker is set, the view has a nonzero size, and no fetch has started
 * for the current marker. The request URL encodes the view's size, which is why it waits for
 * layout.
 */
package com.squareup.widgets.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.image.BitmapCallback;
import com.squareup.image.BitmapFetcher;
import com.squareup.cardcase.R;
import com.squareup.logging.SquareLog;

import retrofit.http.Server;

/**
 * A container that displays a static map from Google with a pin in the center.
 */
public class StaticMapView extends FrameLayout {
  private final ImageView pin;
  private final ImageView map;
  private Marker marker;
  private String uri;
  private BitmapFetcher source;
  /**
   * Set when a fetch starts, and reset only when setData receives a marker that differs from the
   * current one. This stops repeated layouts from refetching the same map.
   */
  private boolean loading;

  public StaticMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    map = new ImageView(context);
    map.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(map);
    final Drawable mapPin = getResources().getDrawable(R.drawable.map_pin);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    // The center of the pin should be at the center of the map
    params.bottomMargin = mapPin.getIntrinsicHeight() >>> 2;
    pin = new ImageView(context);
    pin.setImageDrawable(mapPin);
    pin.setLayoutParams(params);
    // Hidden until a bitmap arrives, so an empty or failed map shows no pin.
    pin.setVisibility(GONE);
    addView(pin);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    render();
  }

  public void setData(BitmapFetcher source, Marker marker) {
    this.source = source;
    // Markers compare by location, so passing an equal marker again keeps the current fetch state
    // and does not trigger a reload.
    if (this.marker == null || !this.marker.equals(marker)) {
      this.marker = marker;
      loading = false;
    }
    render();
  }

  private void render() {
    if (marker == null || !hasDimensions() || loading) {
      return;
    }
    loading = true;
    final String newUri = buildUri(marker);
    // Only a different URL cancels the previous request, so an identical request is never
    // cancelled.
    if (uri != null && !uri.equals(newUri)) {
      SquareLog.debug("Loading new uri " + newUri + " and cancelling " + uri);
      // Cancel the old task
      source.cancel(uri);
    }
    uri = newUri;
    SquareLog.debug("Loading map from " + uri);
    source.fetch(uri, new BitmapCallback() {
      @Override public void bitmapAvailable(String inUri, Bitmap img) {
        map.setImageBitmap(img);
        pin.setVisibility(VISIBLE);
      }

      @Override public void bitmapFailed(String inUri, String reason) {
        SquareLog.error("Unable to load static maps for " + inUri + " with reason " + reason);
      }
    });
  }

  private String buildUri(Marker marker) {
    int mapWidth = getWidth();
    int mapHeight = getHeight();
    String location = marker.getLocation().getLatitude() + "," + marker.getLocation().getLongitude();
    // Requests half the view's size at scale 2. A 480x320 view asks for size=240x160, and scale 2
    // returns an image at roughly full view resolution.
    return Server.url("static.map.url", "http://maps.googleapis.com/maps/api/staticmap") + "?center=" + location + "&zoom=15&size="
        + (mapWidth >> 1) + "x" + (mapHeight >> 1) + "&scale=2&maptype=roadmap&sensor=false";
  }

  /**
   * Width and height are 0 before the first layout, so render waits, and onLayout calls it again
   * once the size is known.
   */
  protected boolean hasDimensions() {
    return getWidth() != 0 && getHeight() != 0;
  }


}
