/*
 * Static helpers for Android views: they map screen configuration and display metrics to short
 * size and density labels, show or hide the soft keyboard through InputMethodManager, widen a
 * view's touch area, measure one view's on-screen offset from another, and read ellipsize and enum
 * values from styled attributes. The class holds no state beyond two static final constants, and
 * its private constructor keeps it from being instantiated. No method depends on another having
 * been called first.
 */
package com.squareup.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.DeviceQuirks;
import com.squareup.logging.SquareLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Convenience functions for views. */
public class Views {
  public static final long VIBRATE_DURATION = 250;

  public static String getGeneralizedScreenSize(Resources resources) {
    Configuration config = resources.getConfiguration();
    String size;
    // Masks screenLayout down to its size bits, because the same field packs other layout flags;
    // any size outside the four known buckets yields "???".
    switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_SMALL:
        size = "small";
        break;
      case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        size = "normal";
        break;
      case Configuration.SCREENLAYOUT_SIZE_LARGE:
        size = "large";
        break;
      case Configuration.SCREENLAYOUT_SIZE_XLARGE:
        size = "xlarge";
        break;
      default:
        size = "???";
        break;
    }
    return size;
  }

  public static String getGeneralizedScreenDensity(Activity activity) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().
        getDefaultDisplay().
        getMetrics(dm);

    int density = dm.densityDpi;
    String densityName;

    // Only exact dpi values match: a density between buckets, e.g. 400, falls through to
    // "unknown", while 213 and 320 are matched as literals and labelled tv and xhdpi.
    switch(density) {
      case DisplayMetrics.DENSITY_LOW:
        densityName = "ldpi";
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        densityName = "mdpi";
        break;
      case 213:
        densityName = "tv";
        break;
      case DisplayMetrics.DENSITY_HIGH:
        densityName = "hdpi";
        break;
      case 320:
        densityName ="xhdpi";
        break;
      default:
        densityName = "unknown";
        break;
    }
    return densityName;
  }

  /**
   * Parameter signature for both reflective lookups in showSoftInput; each looked-up method takes
   * one View.
   */
  private static final Class[] ARGUMENT_VIEW = {View.class};

  /** Show soft input keyboard, using internal InputMethodManager methods via reflection. */
  public static void showSoftInput(Context context, EditText inputField) {
    InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    // Calls two InputMethodManager methods by reflection, first with the field's root view and
    // then with the field itself, and only then the public showSoftInput; if lookup or invocation
    // throws, the error is logged and the show request is skipped, since it sits in the same try.
    try {
      Method m = InputMethodManager.class.getMethod("startGettingWindowFocus", ARGUMENT_VIEW);
      m.invoke(im, inputField.getRootView());

      m = InputMethodManager.class.getMethod("focusIn", ARGUMENT_VIEW);
      m.invoke(im, inputField);

      im.showSoftInput(inputField, 0);
    } catch (Exception e) {
      SquareLog.error("Unable to show keyboard for field " + inputField, e);
    }
  }

  public static void hideSoftKeyboard(View view) {
    InputMethodManager imm =
        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showSoftKeyboard(View view) {
    InputMethodManager inputMethodManager =
        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    boolean hasHardKeyboard = DeviceQuirks.getInstance().hasHardKeyboard(
        view.getContext().getResources().getConfiguration());
    // When DeviceQuirks reports a hardware keyboard, the soft keyboard is toggled in forced mode
    // for the view's window; otherwise an implicit show request is made for the view itself.
    if (hasHardKeyboard) {
      inputMethodManager.toggleSoftInputFromWindow(view.getWindowToken(),
          InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    } else {
      inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /** Increases the touch area of a view. */
  public static void expandTouchArea(final View bigView, final View smallView) {
    // Deferred through post so the size is read on a later UI-thread turn; read too early, width
    // and height can still be 0, giving an empty rectangle. Touches inside bigView's own bounds
    // are then routed to smallView.
    bigView.post(new Runnable() {
      @Override public void run() {
        Rect rect = new Rect(0, 0, bigView.getWidth(), bigView.getHeight());
        bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
      }
    });
  }

  /** True when the context is in landscape orientation. */
  public static boolean isLandscape(Context context) {
    // Any orientation other than portrait, including square or undefined, counts as landscape.
    return !isPortrait(context);
  }

  /** True when the context is in portrait orientation. */
  public static boolean isPortrait(Context context) {
    Configuration configuration = context.getResources().getConfiguration();
    return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Get the location of one view relative to another.
   *
   * @param view1 The reference point.
   * @param view2 The target to find relative to the reference view.
   * @return an array with two values, representing the (x, y) values of the position of `view2`
   * relative to `view1`.
   */
  public static int[] relativeLocation(View view1, View view2) {
    int[] location1 = new int[2];
    view1.getLocationOnScreen(location1);

    int[] location2 = new int[2];
    view2.getLocationOnScreen(location2);

    int[] relativeLocation = new int[2];
    // Subtracts screen coordinates per axis: view1 at (100, 50) and view2 at (130, 90) give (30,
    // 40); negative values mean view2 lies left of or above view1.
    for (int i = 0; i < relativeLocation.length; i++) {
      relativeLocation[i] = location2[i] - location1[i];
    }

    return relativeLocation;
  }

  /**
   * Not instantiable; every member is static.
   */
  private Views() {
  }

  public static void toast(Context context, int messageId) {
    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Snapshot taken at call time; later adds or removes in the group do not change the returned
   * list.
   */
  public static List<View> getChildren(ViewGroup viewGroup) {
    List<View> list = new ArrayList<View>();
    int numKids = viewGroup.getChildCount();
    for (int c = 0; c < numKids; c++) {
      list.add(viewGroup.getChildAt(c));
    }
    return list;
  }

  public static TextUtils.TruncateAt getEllipsize(TypedArray typedArray, int styleableIndex,
      TextUtils.TruncateAt defaultValue) {
    // -1 is the fallback for an absent attribute; it, 0 and anything above 4 return defaultValue,
    // while 1 to 4 map to START, MIDDLE, END and MARQUEE.
    final int value = typedArray.getInt(styleableIndex, -1);
    switch (value) {
      case 1: return TextUtils.TruncateAt.START;
      case 2: return TextUtils.TruncateAt.MIDDLE;
      case 3: return TextUtils.TruncateAt.END;
      case 4: return TextUtils.TruncateAt.MARQUEE;
      default: return defaultValue;
    }
  }

  public static <E extends Enum<E>> E getEnum(TypedArray typedArray,
      int styleableIndex, E[] values, E defaultValue) {
    // The stored integer is used directly as an index into values, so attribute values must match
    // the array's positions; an absent attribute gives -1 and the default, and an index at or past
    // values.length throws ArrayIndexOutOfBoundsException.
    final int index = typedArray.getInteger(styleableIndex, -1);
    return index >= 0 ? values[index] : defaultValue;
  }
}
