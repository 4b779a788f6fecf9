package com.squareup.history;

/**
 * Sync status of a locally stored payment record. RETRY may be attempted again; FAILED is final.
 */
public enum ProcessingState {
  /**
   * A payment record waiting for remote server sync.
   */
  PENDING,

  /**
   * A payment record that has been processed by the remote server but its
   * content is not synced from the server to local storage.
   */
  FINISHED,

  /**
   * A payment record that has failed to be processed by the remote server,
   * but it may be retried later.
   */
  RETRY,

  /**
   * A payment record that has failed to be processed by the remote server,
   * and it will not be retried.
   */
  FAILED
}
