package com.squareup.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A small customization so that the list doesn't get touch events unless they are almost
 * guaranteed to actually be meant as a scroll. The result is that when you are scrolling your list
 * up and down (vertically, so a mostly y-axis-aligned swipe) you can skip right over obstructions
 * like comboboxes and dropdowns without accidentally failing to scroll.
 */
public class WellBehavedListView extends ListView {
  /**
   * Distances add up the absolute movement along each axis since the last ACTION_DOWN.
   */
  private float xDistance;
  private float yDistance;
  private float lastX;
  private float lastY;

  public WellBehavedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Reset for each new gesture.
        xDistance = yDistance = 0f;
        lastX = ev.getX();
        lastY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        final float curX = ev.getX();
        final float curY = ev.getY();
        xDistance += Math.abs(curX - lastX);
        yDistance += Math.abs(curY - lastY);
        lastX = curX;
        lastY = curY;
        // Once the accumulated sideways movement is larger, the list declines to intercept and the
        // child keeps the event; otherwise normal ListView interception decides.
        if (xDistance > yDistance) {
          return false;
        }
    }
    return super.onInterceptTouchEvent(ev);
  }
}
