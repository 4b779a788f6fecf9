package com.squareup.cardcase;

/**
 * Runs startup tasks.
 */
public interface Startup {
  /**
   * Runs the startup tasks.
   */
  void start();
}
