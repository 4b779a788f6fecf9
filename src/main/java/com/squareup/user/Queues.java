/*
 * Holds a user's task queues: three opened from files in the user's directory and one opened by
 * name, which the factory returns as an in-memory queue. The queue fields stay null until
 * openQueues runs, so the getters return null before then. recordFailedCapture caps the
 * failed-captures queue and stores a secure copy of each capture. One instance per user comes from
 * forUser.
 */
package com.squareup.user;

import com.google.inject.Inject;
import com.squareup.queue.Capture;
import com.squareup.queue.InMemoryTaskQueue;
import com.squareup.queue.SerializedQueue;
import com.squareup.queue.Task;
import com.squareup.queue.TaskQueue;
import com.squareup.queue.TaskQueueFactory;
import com.squareup.server.User;

import java.io.File;
import java.io.IOException;

public class Queues {

    public static final int MAX_FAILED_CAPTURES = 50;

    /**
     * Filled by Guice static injection and null until that has run.
     */
    @Inject private static TaskQueueFactory taskQueueFactory;

    final User user;
    private TaskQueue pendingCaptures;
    private TaskQueue failedCaptures;
    private TaskQueue taskQueue;
    private InMemoryTaskQueue transientTasks;

    private Queues(User user) {
        this.user = user;
    }

    public void openQueues() throws IOException {
        File dir = Users.getUserDirectory(user.getId());
        File tasks = new File(dir, "tasks");
        File pendingCaptures = new File(dir, "pending-captures");
        File failedCaptures = new File(dir, "failed-captures");

        taskQueue = taskQueueFactory.open(tasks);
        this.pendingCaptures = taskQueueFactory.open(pendingCaptures);
        this.failedCaptures = taskQueueFactory.open(failedCaptures);
        // The name-only overload returns an InMemoryTaskQueue, so these tasks are not written to
        // disk.
        transientTasks = taskQueueFactory.open("transientTasks");
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public TaskQueue getPendingCaptures() {
        return pendingCaptures;
    }

    public TaskQueue getFailedCaptures() {
        return failedCaptures;
    }

    public SerializedQueue<Task> getTransientTasks() {
        return transientTasks;
    }

    /** Stores the given capture in the failed captures queue of the given user. */
    public void recordFailedCapture(Capture capture) {
        // Prevent infinite growth of failed captures queue.
        while (failedCaptures.size() > MAX_FAILED_CAPTURES) {
            // Trims until 50 entries remain, and the add below brings it to at most 51; for
            // example, 53 entries lose 3.
            failedCaptures.remove();
        }

        // Make a secure copy and store that.
        Capture secureCapture = capture.secureCopy();
        failedCaptures.add(secureCapture);
    }

    public static Queues forUser(User user) {
        return user.getExtension(new User.Extender<Queues>() {
            public Class<Queues> extensionType() {
                return Queues.class;
            }
            public Queues createFor(User user) {
                return new Queues(user);
            }
        });
    }

}
