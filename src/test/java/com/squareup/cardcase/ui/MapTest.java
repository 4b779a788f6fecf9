/*
 * Exercises the merchant map. After signing in and switching to the map, the tests tap pins, drag
 * the map and press the centring button. They then check how many pins the map's merchant overlay
 * holds and which merchant the balloon names. Touches are MotionEvents placed at pixel positions
 * the map's projection gives for a coordinate. Every gesture ends with settle. The home and map
 * fields are set once by openMap and read by every helper after it, and the EmbeddedActivities
 * shadow is installed for every test in the class.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.widgets.maps.BalloonView;
import com.squareup.widgets.maps.MerchantItemizedOverlay;
import com.squareup.widgets.maps.SquareMapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.squareup.cardcase.ui.MerchantScreens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.EmbeddedActivities.class)
public class MapTest {
  @Rule public final App app = new App();

  private Activity home;
  private SquareMapView map;

  @Test public void showsMerchantsInViewAndOpensOneFromItsBalloon() throws Exception {
    openMap();
    awaitPins(1);
    assertEquals("Blue Door Coffee", tapPin(37.7690, -122.4222));

    drag(2500, -300); // 4.6 km west and 600 m south, to Sunset Bike Works
    awaitPins(2); // the focused pin stays
    assertEquals("Sunset Bike Works", tapPin(37.7637, -122.4750));
    assertNull(tapPin(37.7600, -122.4750)); // a tap beside the pins closes the balloon

    // Recentring returns to the signed-in location, so only the first pin is in view again.
    home.findViewById(R.id.center_on_my_location).performClick();
    settle();
    awaitPins(1);
    assertEquals("Blue Door Coffee", tapPin(37.7690, -122.4222));
    // Tapping the balloon itself must start the detail screen for merchant 101, the pin just
    // tapped.
    find(map, BalloonView.class).performClick();
    Intent detail = shadowOf(home).getNextStartedActivity();
    assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("101", MerchantThemedActivity.getMerchant(detail).getId());
  }

  /** Only merchants inside the shown part of the map are asked for, up to its edges. */
  @Test public void asksForTheVisibleBox() throws Exception {
    openMap();
    awaitPins(1); // Golden Crust Bakery, 470 m south, is just below the bottom edge
    assertEquals("Blue Door Coffee", tapPin(37.7690, -122.4222));

    // A 100-pixel upward drag moves the view south just enough to bring the next pin inside the
    // box asked for.
    drag(0, -100);
    awaitPins(2);
    assertEquals("Golden Crust Bakery", tapPin(37.7648, -122.4219));
  }

  private void openMap() throws Exception {
    home = app.signIn("pat@example.com", true);
    MerchantScreens.navigate(home, 1);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return find(home.getWindow().getDecorView(), SquareMapView.class) != null;
      }
    });
    map = find(home.getWindow().getDecorView(), SquareMapView.class);
    settle();
  }

  /** A frame is drawn, then the map reports its change once it has been still for 250 ms. */
  private void settle() {
    MerchantScreens.frame(home);
    // 300 ms clears the map's 250 ms stillness wait with a margin.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  /**
   * Returns the first merchant overlay, or null before the map has added one.
   */
  private MerchantItemizedOverlay pins() {
    for (Overlay overlay : map.getOverlays()) {
      if (overlay instanceof MerchantItemizedOverlay) return (MerchantItemizedOverlay) overlay;
    }
    return null;
  }

  private void awaitPins(final int count) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // pins() is checked for null first, since the overlay may not exist until the first reply.
        return pins() != null && pins().size() == count;
      }
    });
  }

  /** Taps the pin standing on the point; returns the balloon's title, or null with none shown. */
  private String tapPin(double latitude, double longitude) {
    // GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated; toPixels gives the
    // screen point of that coordinate.
    Point at = map.getProjection().toPixels(
        new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
    // The tap lands 16 dp above the coordinate, converted with the screen density, since the pin
    // stands on its point. At density 1.5 that is 24 pixels.
    int pinMiddle = (int) (16 * map.getResources().getDisplayMetrics().density);
    touch(MotionEvent.ACTION_DOWN, at.x, at.y - pinMiddle);
    touch(MotionEvent.ACTION_UP, at.x, at.y - pinMiddle);
    BalloonView balloon = find(map, BalloonView.class);
    // A missing balloon and one hidden by a tap elsewhere both count as none shown.
    if (balloon == null || !balloon.isShown()) return null;
    return ((TextView) balloon.findViewById(R.id.balloon_title)).getText().toString();
  }

  /** Drags the map by dx, dy pixels with one finger, then lets it settle. */
  private void drag(int dx, int dy) {
    // Pressed at the map's centre, then one move to the offset point and a release there make up
    // the whole gesture.
    int x = map.getWidth() / 2;
    int y = map.getHeight() / 2;
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
    touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    settle();
  }

  private void touch(int action, int x, int y) {
    // Each event uses the current uptime as both down time and event time, with no modifier keys,
    // and is recycled after dispatch because MotionEvent.obtain draws from a shared pool.
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    map.dispatchTouchEvent(event);
    event.recycle();
  }

  /**
   * The host's part in LocalActivityManager, which MapContainer embeds the map activity with: a
   * device launches the embedded activity in the host's process and moves it through the
   * lifecycle with its parent; Robolectric's ActivityThread can't launch it (SDK 35 asks the
   * package manager for the SDK sandbox first). Here the activity is built by Robolectric and
   * moved along with the dispatch calls.
   */
  @Implements(LocalActivityManager.class)
  public static class EmbeddedActivities {
    /**
     * These mirror the host's lifecycle. state starts at 0, before dispatchCreate, and guards
     * resume, pause and stop so a repeated or out-of-order call does nothing.
     */
    private static final int CREATED = 1;
    private static final int RESUMED = 2;
    private static final int PAUSED = 3;
    private static final int STOPPED = 4;

    private final List<ActivityController<? extends Activity>> children =
        new ArrayList<ActivityController<? extends Activity>>();
    private int state;

    @Implementation protected void dispatchCreate(Bundle state) {
      this.state = CREATED;
    }

    /**
     * Builds the named activity class through Robolectric and creates it at once. If the host is
     * already resumed, the child is also started and resumed, so a late start catches up.
     * Class.forName throws if the class does not exist.
     */
    @Implementation protected Window startActivity(String id, Intent intent) throws Exception {
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent).create();
      children.add(child);
      if (state == RESUMED) child.start().resume();
      return child.get().getWindow();
    }

    @Implementation protected void dispatchResume() {
      // Coming straight from a pause skips start, since a paused child was never stopped. From
      // created or stopped, each child is started before it resumes.
      if (state == RESUMED) return;
      for (ActivityController<? extends Activity> child : children) {
        if (state != PAUSED) child.start();
        child.resume();
      }
      state = RESUMED;
    }

    @Implementation protected void dispatchPause(boolean finishing) {
      if (state != RESUMED) return;
      for (ActivityController<? extends Activity> child : children) child.pause();
      state = PAUSED;
    }

    @Implementation protected void dispatchStop() {
      // Only a paused host stops its children, keeping the pause-before-stop order.
      if (state != PAUSED) return;
      for (ActivityController<? extends Activity> child : children) child.stop();
      state = STOPPED;
    }

    /**
     * Walks each child down from wherever the host is, pausing and stopping as needed, and then
     * destroys it. Clearing the list means a later startActivity begins afresh.
     */
    @Implementation protected void dispatchDestroy(boolean finishing) {
      for (ActivityController<? extends Activity> child : children) {
        if (state == RESUMED) child.pause();
        if (state == RESUMED || state == PAUSED) child.stop();
        child.destroy();
      }
      children.clear();
    }
  }
}
