package com.squareup.queue;

/** Executes tasks from a {@link TaskQueue}. */
public interface TaskProcessor {
  /**
   * RUNNING while a task is in flight, NOT_RUNNING otherwise.
   */
  enum State {
    RUNNING, NOT_RUNNING
  }

  State getState();

  /** Returns null if the last task was successful. */
  String getLastFailedTaskClassName();

  void addListener(Listener listener);

  void removeListener(Listener listener);

  interface Listener {
    void onProcessingStateChanged();
  }
}
