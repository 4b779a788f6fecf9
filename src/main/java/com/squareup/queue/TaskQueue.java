package com.squareup.queue;

import com.google.inject.Injector;
import com.squareup.health.HealthMonitor;

import java.io.File;
import java.io.IOException;

/**
 * Stores a {@link Task} queue in a file.
 *
 */
public class TaskQueue extends SerializedQueueFile<Task> {
  private final Injector injector;

  public TaskQueue(File file, QueueService.Starter serviceStarter, Injector injector,
      HealthMonitor monitor) throws IOException {
    super(file, serviceStarter, monitor);
    this.injector = injector;
  }

  /**
   * {@code Task} members are {@code transient}, so they are injected on each {@code peek}.
   */
  @Override
  public Task peek() {
    Task task = super.peek();
    if (task != null) {
      // Injection follows deserialization because transient service fields come back null. An
      // empty queue returns null with nothing injected.
      injector.injectMembers(task);
    }
    return task;
  }
}
