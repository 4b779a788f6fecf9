/*
 * Checks that SafeViewFlipper picks its displayed child by view id. The id can belong to a direct
 * child or to a view nested inside that child, and an unknown id throws IllegalArgumentException
 * while the shown child stays as it was. The tree used is child 0 with id 1, and child 1 with id
 * 2, which wraps a view with id 3.
 */
package com.squareup.widgets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SafeViewFlipperTest {
  @Test public void showsTheChildThatIsOrHoldsTheId() {
    Context context = RuntimeEnvironment.getApplication();
    SafeViewFlipper flipper = new SafeViewFlipper(context);
    // With no children yet, the displayed-child id is View.NO_ID.
    assertEquals(View.NO_ID, flipper.getDisplayedChildId());
    flipper.addView(view(context, 1));
    FrameLayout second = (FrameLayout) view(context, 2);
    second.addView(view(context, 3));
    flipper.addView(second);

    flipper.setDisplayedChildById(2);
    // Id 2 belongs to the second direct child, so the displayed index becomes 1.
    assertEquals(1, flipper.getDisplayedChild());
    assertEquals(2, flipper.getDisplayedChildId());
    flipper.setDisplayedChildById(1);
    assertEquals(1, flipper.getDisplayedChildId());
    flipper.setDisplayedChildById(3);
    // Id 3 is not a direct child but sits inside the child with id 2, so that child is shown and
    // its id is reported.
    assertEquals(2, flipper.getDisplayedChildId());
    try {
      flipper.setDisplayedChildById(4);
      fail();
    } catch (IllegalArgumentException expected) {
      // The failed lookup left the earlier choice in place.
      assertEquals(2, flipper.getDisplayedChildId());
    }
  }

  private static View view(Context context, int id) {
    // A FrameLayout, so the returned view can also take children, as the id-2 view does.
    View view = new FrameLayout(context);
    view.setId(id);
    return view;
  }
}
