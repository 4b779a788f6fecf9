/*
 * Keeps a per-type mirror of two task queues so pending work can be counted and listed without
 * reading the queues themselves. Each queue gets a TaskListener that follows the queue's order,
 * holding tasks of its own type and a null for anything else. Adds and removes of matching tasks
 * change a count and notify the registered Listener objects with an Event. forUser builds the
 * instance from the user's Queues.
 */
package com.squareup.user;

import com.squareup.queue.Capture;
import com.squareup.queue.Cash;
import com.squareup.queue.SerializedQueue;
import com.squareup.queue.Task;
import com.squareup.server.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks payments still waiting to be processed: captures in {@link Queues#getPendingCaptures}
 * and cash payments in {@link Queues#getTaskQueue}.
 */
public class PendingPayments {

    private TaskListener<Capture> captures;
    private TaskListener<Cash> cash;

    private final List<Listener> listeners = new LinkedList<Listener>();

    PendingPayments(SerializedQueue<Task> pendingCaptures, SerializedQueue<Task> taskQueue) {
        // Captures are counted only from pendingCaptures and Cash only from taskQueue; a Capture
        // placed in the task queue is not counted.
        captures = listenFor(Capture.class);
        cash = listenFor(Cash.class);
        pendingCaptures.setListener(captures);
        taskQueue.setListener(cash);
    }

    /** Returns the number of uploads outstanding. */
    public int getTotalCount() {
        return captures.getCount() +
                cash.getCount();
    }

    /**
     * Get count of only capture pending payments.
     */
    public int getCaptureCount() {
        return captures.getCount();
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void fireChanged(Event event) {
        // Listeners are called in the order they were added.
        for (Listener listener : listeners) {
            listener.onPendingPaymentsChanged(event);
        }
    }

    public List<Capture> getCapturesAsList() {
        return captures.asList();
    }

    public List<Cash> getCashAsList() {
        return cash.asList();
    }

    private <T extends Task> TaskListener<T> listenFor(Class<T> filterClass) {
        return new TaskListener<T>(filterClass);
    }

    public static PendingPayments forUser(User user) {
        return user.getExtension(new User.Extender<PendingPayments>() {
            public Class<PendingPayments> extensionType() {
                return PendingPayments.class;
            }

            public PendingPayments createFor(User user) {
                Queues payments = Queues.forUser(user);
                // Relies on Queues.openQueues having run, since before that both queue getters
                // return null.
                return new PendingPayments(payments.getPendingCaptures(), payments.getTaskQueue());
            }
        });
    }

    private final class TaskListener<T extends Task> implements SerializedQueue.Listener<Task> {
        /**
         * Mirrors the queue entry for entry, holding a matching task or a null for another type,
         * so onRemove can drop the head without knowing what the queue removed.
         */
        private final List<T> tasks = new LinkedList<T>();
        private final Class<T> filterClass;
        /**
         * Number of non-null entries in tasks, kept so getCount doesn't have to scan.
         */
        private int count = 0;

        public TaskListener(Class<T> filterClass) {
            this.filterClass = filterClass;
        }

        @Override public void onAdd(Task entry) {
            if (filterClass.isInstance(entry)) {
                tasks.add(filterClass.cast(entry));
                count++;
                fireChanged(new Event(PendingPayments.this, Event.Type.ADD, entry));
            } else {
                // The placeholder keeps positions aligned with the queue; the count and listeners
                // are left alone.
                tasks.add(null);
            }
        }

        @Override public void onRemove() {
            // Example: adding Cash, another task type, then Cash gives [Cash, null, Cash] with
            // count 2; the first remove drops Cash, sets count to 1 and fires REMOVE, and the
            // second drops the null silently.
            Task task = tasks.remove(0);
            if (task != null) {
                count--;
                fireChanged(new Event(PendingPayments.this, Event.Type.REMOVE, task));
            }
        }

        public int getCount() {
            return count;
        }

        public List<T> asList() {
            // Returns a new list without placeholders, so callers can change it without touching
            // the mirror.
            List<T> copy = new ArrayList<T>();
            for (T task : tasks) {
                if (task != null) {
                    copy.add(task);
                }
            }
            return copy;
        }
    }

    public static final class Event {
        public enum Type { ADD, REMOVE }

        private final PendingPayments source;
        private final Type type;
        private final Task task;

        public Event(PendingPayments source, Type type, Task task) {
            this.source = source;
            this.type = type;
            this.task = task;
        }

        public Type getType() {
            return type;
        }

        public Task getTask() {
            return task;
        }

        public PendingPayments getSource() {
            return source;
        }
    }

    public interface Listener {
        void onPendingPaymentsChanged(Event event);
    }

}
