package com.squareup.queue;

import com.squareup.server.SimpleResponse;

import java.io.Serializable;

import retrofit.core.Callback;

/** A task queued for execution when conditions permit. */
public interface Task extends Serializable {
  /** Execute the task and invoke the callback upon completion. */
  void execute(Callback<SimpleResponse> callback);
}
