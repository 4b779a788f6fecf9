/*
 * Two update intervals in milliseconds: STANDARD is 60000 and FREQUENT is 20000.
 */
package com.squareup.core.location.monitors;

public enum LocationInterval {
  STANDARD(60 * 1000), //One minute
  FREQUENT(20 * 1000); //Twenty seconds

  private final long interval;

  private LocationInterval(long interval) {
    this.interval = interval;
  }

  public long interval() {
    return interval;
  }
}
