/*
 * Allows at most MAX_PER_HOUR limited entries in any rolling hour, using times as a ring of
 * accepted timestamps.
 */
package com.squareup.log;

import com.squareup.logging.SquareLog;

/** Drops new log entries if the rate is exceeded. */
public class HourLimiter implements ServerLog.Limiter {
  static final int MAX_PER_HOUR = 60;
  static final long MS_IN_HOUR = 60 * 1000 * 60;

  final long[] times = new long[MAX_PER_HOUR];
  private int offset;

  @Override public boolean shouldLog(Entry entry) {
    if (entry.shouldLimit()) {
      long now = System.currentTimeMillis();
      // The slot at offset holds the 60th most recent accepted time; if it is under an hour old,
      // 60 have passed this hour. Empty slots hold 0, so the first 60 pass.
      if (times[offset] > now - MS_IN_HOUR) {
        SquareLog.debug("Dropping log entry of category %s", entry.getCategory());
        return false;
      }
      times[offset] = now;
      offset++;
      if (offset == MAX_PER_HOUR) offset = 0;
    }
    return true;
  }
}
