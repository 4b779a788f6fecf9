/*
 * Unpersisted first-in, first-out queue of tasks held in a LinkedList. Each add also calls the
 * service starter, and listeners are refused.
 */
package com.squareup.queue;

import java.util.LinkedList;
import java.util.Queue;

/** Keeps tasks in memory */
public class InMemoryTaskQueue implements SerializedQueue<Task> {
  private QueueService.Starter serviceStarter;
  private Queue<Task> tasks;

  public InMemoryTaskQueue(QueueService.Starter serviceStarter) {
    this.serviceStarter = serviceStarter;
    this.tasks = new LinkedList<Task>();
  }

  @Override public void add(Task entry) {
    tasks.add(entry);
    // Called on every add, even when the queue already held tasks.
    serviceStarter.start();
  }

  @Override public Task peek() {
    return tasks.peek();
  }

  @Override public int size() {
    return tasks.size();
  }

  @Override public void remove() {
    // On an empty queue, remove does nothing instead of throwing.
    if (peek() != null) {
      tasks.remove();
    }
  }

  @Override public void setListener(Listener<Task> listener) {
    throw new UnsupportedOperationException("Listeners are not supported on InMemoryTaskQueues");
  }
}
