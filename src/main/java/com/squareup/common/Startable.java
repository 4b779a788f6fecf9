package com.squareup.common;

/**
 * Something {@link #start} can initialize or reinitialize.
 */
public interface Startable {
  /**
   * Initializes or reinitializes the instance's state.
   */
  void start();
}
