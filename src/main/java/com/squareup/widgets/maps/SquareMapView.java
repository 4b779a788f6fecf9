package com.squareup.widgets.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class SquareMapView extends MapView {
    public interface OnMapChangeListener {
        /**
         * SquareMapView will trigger MapChanged event 250 ms after the map
         * stopped changing while the user is not touching it.
         *
         * @param view          The SquareMapView that was changed.
         * @param oldCenter old center
         * @param newCenter new center
         * @param oldZoomLevel old zoom level
         * @param newZoomLevel new zoom level
         */
        void onMapChanged(MapView view, GeoPoint oldCenter, GeoPoint newCenter, int oldZoomLevel,
                          int newZoomLevel);
    }

    private static final int EVENT_TIMEOUT = 250;

    /**
     * Posted with a delay to report one change per settled map movement; it keeps the center and
     * zoom from before that movement.
     */
    private class MapChangedRunnable implements Runnable {
        private GeoPoint oldCenter;
        private int oldZoomLevel;

        @Override
        public void run() {
            if (listener != null) {
                listener.onMapChanged(SquareMapView.this, oldCenter, getMapCenter(), oldZoomLevel,
                        getZoomLevel());
            }
        }

        void setOldZoomLevel(int oldZoomLevel) {
            this.oldZoomLevel = oldZoomLevel;
        }

        void setOldCenter(GeoPoint oldCenter) {
            this.oldCenter = oldCenter;
        }
    }

    private final MapChangedRunnable mapRunnable;

    private boolean isTouched;

    private int lastZoomLevel;

    private GeoPoint lastCenter;

    private OnMapChangeListener listener;

    public SquareMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapRunnable = new MapChangedRunnable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Any action but ACTION_UP counts as touching, including ACTION_CANCEL, so changes aren't
        // reported until a later up.
        isTouched = (action != MotionEvent.ACTION_UP);

        if (isTouched && (listener != null)) {
            // A new touch drops a pending report, so a drag is reported only after it ends and
            // settles.
            removeCallbacks(mapRunnable);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // computeScroll runs on every animation frame, so each change during a fling reposts the
        // runnable and only the last one fires, 250 ms after movement stops.
        if ((listener != null) && (!isTouched)) {
            // lastCenter starts null, so the first frame with a listener always counts as a
            // change, reporting a null old center.
            if ((getZoomLevel() != lastZoomLevel) || !getMapCenter().equals(lastCenter)) {
                removeCallbacks(mapRunnable);
                mapRunnable.setOldZoomLevel(lastZoomLevel);
                mapRunnable.setOldCenter(lastCenter);

                lastZoomLevel = getZoomLevel();
                lastCenter = getMapCenter();

                postDelayed(mapRunnable, EVENT_TIMEOUT);
            }
        }
    }

    /**
     * Returns the geographical bounds of the map's current viewport. Utilizes
     * left, bottom, right, and top to calculate the logical bounds through
     * the `Projection`.
     *
     * @return The <code>Bounds</code> of the current Viewport.
     */
    public Bounds getBounds() {
        Projection projection = getProjection();
        // Bottom-left and top-right corners in pixel coordinates give the south-west and
        // north-east corners.
        return new Bounds(projection.fromPixels(getLeft(), getBottom()),
                projection.fromPixels(getRight(), getTop()));
    }

    /**
     * Sets the callback for onMapChanged.
     *
     * @param l OnMapChangeListener
     */
    public void setOnMapChangeListener(OnMapChangeListener l) {
        listener = l;
    }
}
