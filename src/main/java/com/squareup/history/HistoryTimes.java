/*
 * Static helpers that format dates for history screens using four SimpleDateFormat patterns read
 * from string resources. The formats are built on the first call from whichever Context is passed,
 * then reused for the life of the process. Later resource or locale changes are not picked up.
 */
package com.squareup.history;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.core.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryTimes {
  private static SimpleDateFormat shortDateFormat;
  private static SimpleDateFormat shortTimeFormat;
  private static SimpleDateFormat mediumDateFormat;
  private static SimpleDateFormat dayFormat;

  public static String getShortTime(Context context, Date time) {
    initialize(context);
    return shortTimeFormat.format(time);
  }

  public static String getShortDate(Context context, Date date) {
    initialize(context);
    return shortDateFormat.format(date);
  }

  public static String getMediumDate(Context context, Date date) {
    initialize(context);
    return mediumDateFormat.format(date);
  }

  public static String getDayName(Context context, Date date) {
    initialize(context);
    return dayFormat.format(date);
  }

  private static void initialize(Context context) {
    // All four formats are assigned together, so checking one of them for null covers all of them.
    if (shortTimeFormat == null) {
      Resources resources = context.getResources();
      shortTimeFormat = new SimpleDateFormat(resources.getString(R.string.short_time_format));
      shortDateFormat = new SimpleDateFormat(resources.getString(R.string.short_date_format));
      mediumDateFormat = new SimpleDateFormat(resources.getString(R.string.medium_date_format));
      dayFormat = new SimpleDateFormat(resources.getString(R.string.day_format));
    }
  }

  /**
   * The private constructor prevents instances; all members are static.
   */
  private HistoryTimes() {
  }
}
