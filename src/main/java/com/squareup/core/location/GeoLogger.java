/*
 * Appends timestamped location log lines to one file per day in the app's external files
 * directory, but only when external storage is mounted. initialize() picks the file and starts a
 * single hourly timer. On each tick the timer compares today's file name with the current one and
 * calls initialize() again when the day has changed. Both log methods open the file in append
 * mode, write one line and close it. While the file is null they write nothing.
 */
package com.squareup.core.location;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A helper class to log location events to file.
 *
 */
public class GeoLogger
{
  /**
   * Twelve-hour clock with an AM/PM marker and no year, for example "03/07 02:05:09 PM".
   */
  public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd hh:mm:ss aa");

  static NextDayLogFlipperTimer timer;
  /**
   * Shared by all the static methods. It stays null until initialize() runs with mounted storage,
   * and log() treats null as "discard".
   */
  static File file = null;

  static public File getFile() {
    return file;
  }

  public static void initialize(Context context) {
    boolean useExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    try {
      if (useExternalStorage) {
        // Build the file name and create the file if needed
        Context applicationContext = context.getApplicationContext();
        File rootDir = applicationContext.getExternalFilesDir(null);
        logcat("Got external files dir " + rootDir);
        String fileName = buildFileName();
        file = new File(rootDir, fileName);
        // An existing file for today is reused, so repeated initialize calls append to it rather
        // than truncate it.
        if (!file.exists()) {
          boolean created = false;
          try {
            created = file.createNewFile();
          } catch (IOException ioe) {
            logcat("BOOM", ioe);
          }
          if (!created) {
            logcat("Unable to create file " + file);
          }
        }
        // Only the first successful initialize creates the timer, so re-entry from the timer or
        // from wipeFile never starts a second one.
        if (timer == null) {
          timer = new NextDayLogFlipperTimer(applicationContext);
          timer.start();
        }
      }
    } catch (Throwable t) {
      logcat("BOOM", t);
    }
  }

  private static void logcat(String msg, Throwable t) { // leave blank to silence
  }

  private static void logcat(String msg) { // leave blank to silence
  }

  private static String buildFileName() {
    // %tF turns the current millis into a year-month-day date, so the name changes exactly once
    // per day.
    return String.format("geo-log-%tF.txt", System.currentTimeMillis());
  }

  /**
   * A null ex throws inside the try and is swallowed, so no line is written.
   */
  public static void log(String msg, Throwable ex) {
    logcat(msg, ex);
    if (file == null) return;
    BufferedWriter writer = null;
    try {
      // The append flag keeps earlier entries, and closing in finally means nothing stays buffered
      // between calls.
      FileWriter fw = new FileWriter(file, true);
      writer = new BufferedWriter(fw);
      String date = readableDate();
      writer.write(date + " EXCEPTION " + msg + " " + ex.getMessage() + "\n");
    } catch (Throwable t) {
      logcat("Unable to write log entry to file", t);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ioe) {
          logcat("Unable to close BufferedWriter", ioe);
        }
      }
    }
  }

  public static void log(String template, Object... args) {
    // Formatting happens before the null-file check, so a template that does not match its args
    // throws to the caller even when logging is off.
    String msg = String.format(template, args);
    logcat(msg);
    if (file == null) return;
    BufferedWriter writer = null;
    try {
      final FileWriter fw = new FileWriter(file, true);
      writer = new BufferedWriter(fw);
      String date = readableDate();
      writer.write(date + " " + msg + "\n");
    } catch (Throwable t) {
      logcat("Unable to write log entry to file", t);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ioe) {
          logcat("Unable to close BufferedWriter", ioe);
        }
      }
    }
  }

  private static String readableDate() {
    return DATE_TIME_FORMAT.format(new Date());
  }

  /**
   * Deletes the current day's file, then initialize() creates an empty one under the same
   * date-based name.
   */
  public static void wipeFile(Context context) {
    boolean deleted = file.delete();
    if (!deleted) {
      logcat("Unable to wipe file " + file);
    }
    initialize(context);
  }

  private static final class NextDayLogFlipperTimer extends CountDownTimer {
    private Context applicationContext;

    public NextDayLogFlipperTimer(Context applicationContext) {
      // Long.MAX_VALUE makes the countdown effectively endless, and the one-hour interval makes
      // onTick fire about hourly.
      super(Long.MAX_VALUE, TimeUnit.HOURS.toMillis(1));
      this.applicationContext = applicationContext;
    }

    @Override public void onTick(long millisUntilFinished) {
      String newFileName = buildFileName();
      // After midnight the newly built name differs from the open file's name, and initialize()
      // then points file at the new day's log.
      if (!newFileName.equals(file.getName())) {
        logcat("Flipping to a new file");
        initialize(applicationContext);
      }
    }

    @Override public void onFinish() {
      start();
    }
  }
}
