package com.squareup.util;

/**
 * Represents an amount of elapsed time. Rather than exposing a numeric value
 * (which might be hard to leverage for clients/UI), pieces of time are exposed
 * in larger frames of references.  For example, given 61 seconds, this would be
 * represented by an ElapsedTime of 1 MINUTE.
 */
public class ElapsedTime {
  /**
   * Represents how to interpret the number returned by {@link #getValue()}.
   */
  public enum Interval {
    /**
     * UNDEFINED is paired with value -1 when either date is missing.
     */
    YEARS, WEEKS, DAYS, HOURS, MINUTES, SECONDS, UNDEFINED
  }

  private final Interval interval;
  private final long value;

  /**
   * Describes elapsed time in terms of the supplied {@code interval}. For
   * example, an elapsedTime of {@link Interval#DAYS} and value of 2 would
   * indicate 2 days.
   * 
   * @param interval Describes how to interpret {@code value}.
   * @param value A numeric value. Use {@code interval} as a frame of reference.
   */
  public ElapsedTime(Interval interval, long value) {
    // Neither argument is checked; the interval can be null.
    this.interval = interval;
    this.value = value;
  }

  public long getValue() {
    return value;
  }
  
  public Interval getInterval() {
    return interval;
  }
}
