package com.squareup;

/**
 * Notified when an operation completes.
 */
public interface CompletionListener {
  /**
   * Takes no arguments, so listeners learn of completion but not of the outcome.
   */
  void onCompleted();
}
