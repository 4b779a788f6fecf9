/*
 * Turns raw NMEA sentences into a UTC Calendar for a Listener. Each sentence is checked against
 * its trailing hexadecimal checksum and split on commas. Only $GPRMC sentences are parsed, taking
 * time from field 1 and date from field 9. Failures are logged and swallowed, so a bad sentence
 * only means no callback.
 */
package com.squareup.core.location.providers;

import android.location.GpsStatus;

import com.squareup.core.location.GeoLogger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class NMEAEventListener implements GpsStatus.NmeaListener {
  public static final String NMEA_TYPE = "$GPRMC";

  private Listener listener;

  public NMEAEventListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onNmeaReceived(long timestamp, String nmea) {
    // The timestamp argument is ignored; only the sentence text is used.
    parse(nmea);
  }

  private void parse(String nmea) {
    try {
      if (isValid(nmea)) {
        String[] nmeaParts = nmea.split(",");
        String nmeaType = nmeaParts[0];
        if (NMEA_TYPE.equals(nmeaType)) {
          parseGPRMC(nmeaParts);
        }
      }
    } catch (Exception e) {
      GeoLogger.log("Unable to parse nmea string " + nmea, e);
    }
  }

  private void parseGPRMC(String[] nmeaParts) {
    try {
      // At least ten fields are needed to reach the date in field 9.
      if (nmeaParts.length > 9) {
        String timePortion = nmeaParts[1];
        String datePortion = nmeaParts[9];
        // Empty time or date fields skip parsing, so no callback is made.
        if ((timePortion.length() > 1) && (datePortion.length() > 1)) {
          int hour = Integer.parseInt(timePortion.substring(0, 2));
          int minute = Integer.parseInt(timePortion.substring(2, 4));
          int second;
          // Fractional seconds are dropped: "123519.00" gives 19 via substring(4, 6), and "123519"
          // gives 19 via substring(4).
          if (timePortion.length() > 6) {
            second = Integer.parseInt(timePortion.substring(4, 6));
          } else {
            second = Integer.parseInt(timePortion.substring(4));
          }

          int day = Integer.parseInt(datePortion.substring(0, 2));
          int month = Integer.parseInt(datePortion.substring(2, 4));
          // Calendar months are zero-based, so "01" becomes 0.
          if (month > 0) {
            month -= 1;
          }
          int year = Integer.parseInt(datePortion.substring(4));
          // Two-digit years are placed in the 2000s.
          year = 2000 + year;

          // RMC times are UTC, so the calendar is built in UTC.
          Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          cal.set(year, month, day, hour, minute, second);
          if (listener != null) {
            listener.gotNMEADate(cal);
          }
        }
      }
    } catch (Exception e) {
      GeoLogger.log("Unable to parse date from nmeaParts " + Arrays.toString(nmeaParts), e);
    }
  }

  private boolean isValid(String strNMEA) {
    // Line endings are stripped so they do not end up in the transmitted checksum.
    strNMEA = strNMEA.replace("\r", "");
    strNMEA = strNMEA.replace("\n", "");

    String strNMEA2 = strNMEA.substring(0, strNMEA.length());
    String transmittedChecksum = strNMEA2.substring(strNMEA2.indexOf("*") + 1);
    String calculatedChecksum = getChecksum(strNMEA);

    // Ignores case because the computed checksum is lowercase hex and sentences may carry
    // uppercase.
    return transmittedChecksum.equalsIgnoreCase(calculatedChecksum);
  }

  /**
   * XORs every character between '$' and '*'; for "$AB*03", 'A' (0x41) starts the value and 0x41 ^
   * 0x42 gives 0x03, formatted as "03".
   */
  public String getChecksum(String sentence) {
    Integer i = 0;
    Integer checksum = 0;

    for (i = 0; i < sentence.length(); i++) {
      Character thisChar = sentence.charAt(i);

      if (thisChar == '$') {
        continue;    // Ignore the dollar sign
      }
      if (thisChar == '*') {
        break;    // Stop processing before the asterisk
      }
      if (checksum == 0) {  // Is this the first value for the checksum?
        checksum = (int) thisChar;    // Yes. Set the checksum to the value
      } else {  // No. XOR the checksum with this character's value
        checksum = checksum ^ thisChar;
      }

    }

    // Return the checksum formatted as a two-character hexadecimal
    return String.format("%02x", checksum);
  }

  public static interface Listener {
    void gotNMEADate(Calendar cal);
  }
}
