/*
 * Singleton factory that caches one queue for each file and one in-memory queue for each string
 * id. Repeated opens therefore share the same instance, starter, injector and monitor. Both
 * methods are synchronized, so concurrent opens of the same key cannot create two queues.
 */
package com.squareup.queue;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.squareup.health.HealthMonitor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class TaskQueueFactory {
  private Map<File, TaskQueue> openQueues;
  private Map<String, InMemoryTaskQueue> openMemoryQueues;
  private final QueueService.Starter serviceStarter;
  private final Injector injector;
  private final HealthMonitor monitor;

  @Inject public TaskQueueFactory(QueueService.Starter serviceStarter, Injector injector,
      HealthMonitor monitor) {
    openQueues = new HashMap<File, TaskQueue>();
    openMemoryQueues = new HashMap<String, InMemoryTaskQueue>();
    this.serviceStarter = serviceStarter;
    this.injector = injector;
    this.monitor = monitor;
  }

  /**
   * The cache is keyed by File equality. The first open for a file creates the TaskQueue, which
   * can throw IOException, and later opens return the cached one.
   */
  public synchronized TaskQueue open(File file) throws IOException {
    TaskQueue queue = openQueues.get(file);
    if (queue == null) {
      queue = new TaskQueue(file, serviceStarter, injector, monitor);
      openQueues.put(file, queue);
    }
    return queue;
  }

  /**
   * Creates the in-memory queue for an id on first use and returns that same instance on later
   * calls.
   */
  public synchronized InMemoryTaskQueue open(String queueId) {
    InMemoryTaskQueue queue = openMemoryQueues.get(queueId);
    if (queue == null) {
      queue = new InMemoryTaskQueue(serviceStarter);
      openMemoryQueues.put(queueId, queue);
    }
    return queue;
  }
}
