package com.squareup.common;

/**
 * Something {@link #start} can initialize or reinitialize.
 */
public interface Resettable extends Startable {
  /**
   * Resets the instance's state.
   */
  void reset();
}
