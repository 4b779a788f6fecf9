/*
 * Formats a Location's provider, accuracy, time, latitude and longitude into a single debug
 * string.
 */
package com.squareup.core.location;

import android.location.Location;

import java.text.SimpleDateFormat;

/**
 * Various static Location utilities.
 *
 */
public class Locations {

  //---------------------------------------------------------------------------------------
  //																							Static
  //---------------------------------------------------------------------------------------
  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm:ss aa");

  /**
   * A null location yields "Location{null}" instead of throwing.
   */
  public static String getLocationString(Location location) {
    if (location == null) {
      return "Location{null}";
    }

    // SimpleDateFormat.format accepts the long fix time as epoch millis and shows only the hour,
    // minutes, seconds and AM/PM.
    return "Location{" +
        location.getProvider() + ": " +
        "accuracy=" + location.getAccuracy() +
        ", time=" + TIME_FORMAT.format(location.getTime()) +
        ", lat=" + location.getLatitude() +
        ", lon=" + location.getLongitude() +
        '}';
  }

}
