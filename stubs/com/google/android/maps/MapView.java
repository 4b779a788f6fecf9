/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on, which no package
 * registry serves. A plain ViewGroup, inflatable from XML (android:apiKey is accepted and ignored),
 * that keeps a centre, a zoom level (1..21) and a list of overlays. Its Projection is Web Mercator
 * with 256-pixel tiles, the centre at the middle of the view. It draws no map tiles and fetches
 * nothing: it draws only its overlays (shadow pass, then normal pass) and then its child views,
 * which are placed at their LayoutParams point. A drag pans the map; a tap (a touch that did not
 * move) goes to the overlays' onTap, topmost first, until one handles it. No animation, zoom
 * controls, satellite or traffic. Only the members the app calls are here.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The centre and zoom live here, and the controller changes them through package methods that each
 * lay out and redraw. The projection converts between points and pixels from their current values.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final int touchSlop;

    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public final List<Overlay> getOverlays() {
        return overlays;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        mapChanged();
    }

    int setZoomLevel(int zoom) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        mapChanged();
        return zoomLevel;
    }

    private void mapChanged() {
        // Children pinned to points move with the map.
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            int alignment = Gravity.TOP | Gravity.LEFT;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
                    Point pt = projection.toPixels(lp.point, null);
                    x = pt.x;
                    y = pt.y;
                }
                x += lp.x;
                y += lp.y;
                alignment = lp.alignment;
            }
            int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = alignment & Gravity.VERTICAL_GRAVITY_MASK;
            int left = horizontal == Gravity.CENTER_HORIZONTAL ? x - w / 2 : horizontal == Gravity.RIGHT ? x - w : x;
            int top = vertical == Gravity.CENTER_VERTICAL ? y - h / 2 : vertical == Gravity.BOTTOM ? y - h : y;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        // Iterating over a copy lets an overlay change the list while it draws without a
        // ConcurrentModificationException.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move beyond touchSlop on either axis turns the gesture into a drag, and after
                // that ACTION_UP sends no tap.
                if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    dragging = true;
                }
                if (dragging) {
                    // The point under the finger stays under it: the centre moves the other way.
                    setMapCenter(projection.fromPixels(Math.round(getWidth() / 2f - (ev.getX() - lastX)),
                            Math.round(getHeight() / 2f - (ev.getY() - lastY))));
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = projection.fromPixels(Math.round(ev.getX()), Math.round(ev.getY()));
                    List<Overlay> current = new ArrayList<Overlay>(overlays);
                    for (int i = current.size() - 1; i >= 0; i--) {
                        if (current.get(i).onTap(tapped, this)) break;
                    }
                    invalidate();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private double worldSize() {
        // At zoom 1 the world is 512 pixels wide, and each level doubles it, so zoom 21 gives
        // 536,870,912 pixels.
        return (double) TILE_SIZE * (1 << zoomLevel);
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(GeoPoint p) {
        // Latitude is clamped to ±85.05112878, where the Mercator y reaches the world's top and
        // bottom edges (log(tan + sec) equals π there, so worldY is 0 at the northern limit).
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    private class MercatorProjection implements Projection {
        @Override public Point toPixels(GeoPoint in, Point out) {
            if (out == null) out = new Point();
            out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2.0);
            out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2.0);
            return out;
        }

        @Override public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double wx = worldX(center) + x - getWidth() / 2.0;
            double wy = worldY(center) + y - getHeight() / 2.0;
            double lon = wx / size * 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        @Override public float metersToEquatorPixels(float meters) {
            return (float) (meters / EQUATOR_METERS * worldSize());
        }
    }

    /**
     * Places a child view at a point of the map (mode MODE_MAP; any other mode measures from the
     * view's top-left corner), offset by x and y pixels and aligned by alignment (Gravity bits,
     * e.g. CENTER).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int CENTER = Gravity.CENTER;

        public int mode;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
