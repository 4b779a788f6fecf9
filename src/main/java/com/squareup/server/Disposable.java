package com.squareup.server;

/**
 * Can be disposed. For example, used by {@link User}'s extensions to allow them to clean up
 * resources they hold.
 */
public interface Disposable {
  /**
   * May be called on a holder's extensions when the holder is torn down.
   */
  void dispose();
}
