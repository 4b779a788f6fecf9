/*
 * Runs queued server tasks one at a time in a sticky Android service, for the logged-in user only.
 * executeNext takes the head of the first non-empty queue, in the order pending captures, task
 * queue, transient tasks, and runs it with a TaskCallback. That callback either removes the task
 * and calls executeNext again, or keeps the task and stops the service, in some cases after
 * setting a retry alarm. The shared running flag allows only one task in flight. ProcessNotifier
 * reports the running state and the last failed task's class name to listeners, and Starter and
 * ConnectivityReceiver start the service.
 */
package com.squareup.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.Application;
import com.squareup.Authenticator;
import com.squareup.BeforeCallback;
import com.squareup.SquareApplication;
import com.squareup.common.Startable;
import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.ui.CoreWorkflow;
import com.squareup.user.Queues;

import java.util.LinkedList;
import java.util.List;

import retrofit.core.Callback;

public class QueueService extends Service {

  @Inject @Application private Context context;
  @Inject private Authenticator authenticator;
  @Inject private AlarmManager alarmManager;
  @Inject private CoreWorkflow workflow;
  @Inject private ProcessNotifier notifier;

  private boolean running;

  @Override public void onCreate() {
    super.onCreate();
    ((SquareApplication) getApplication()).inject(this);
    SquareLog.debug("QueueService.onCreate()");
  }

  /**
   * Every start request comes here, whether from Starter, ConnectivityReceiver or the retry alarm.
   * START_STICKY asks Android to recreate the service if the process is killed.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    executeNext();
    return START_STICKY;
  }

  public void executeNext() {
    // The running guard ignores a start request while a task's callback is still pending, so two
    // tasks never execute at once.
    if (running) {
      SquareLog.debug("QueueService is already running.");
      return;
    }
    User current = authenticator.getUser();
    // With no logged-in user there are no queues to read, so the service stops.
    if (current == null) {
      stopSelf();
      return;
    }


    // Each executeFrom returns true once it starts a task, so a later queue is served only when
    // every queue before it is empty.
    if (executeFrom(Queues.forUser(current).getPendingCaptures())) return;
    if (executeFrom(Queues.forUser(current).getTaskQueue())) return;
    if (executeFrom(Queues.forUser(current).getTransientTasks())) return;

    // That's all folks.
    notifier.notifyLastFailure(null);
    stopSelf();
    SquareLog.debug("Stopped QueueService.");
  }

  /** Does nothing and returns false if the given {@code queue} is empty. */
  private boolean executeFrom(SerializedQueue<Task> queue) {
    // The head is only peeked here. It stays in the queue until TaskCallback removes it, so a task
    // whose result never arrives is still queued on the next start.
    Task next = queue.peek();

    if (next == null) {
      return false;
    }

    SquareLog.debug("Executing %s. %d tasks remaining including this one.", //
        next, queue.size());
    // The before() hook clears running and reports NOT_RUNNING. Without that, the executeNext call
    // made from TaskCallback would see running still true and return early.
    BeforeCallback<SimpleResponse> callback = new BeforeCallback<SimpleResponse>(new TaskCallback(queue, next)) {
      @Override public void before() {
        running = false;
        notifier.notifyState(TaskProcessor.State.NOT_RUNNING);
      }
    };

    next.execute(callback);
    // The running flag and the RUNNING state are set only after execute returns.
    running = true;
    notifier.notifyState(TaskProcessor.State.RUNNING);

    return true;
  }

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Singleton starter that launches QueueService on start() and after every login. Logout and
   * session refresh do nothing here.
   */
  @Singleton
  public static class Starter implements Startable, Authenticator.Listener {
    private final Context context;

    @Inject public Starter(@Application Context context) {
      this.context = context;
    }

    @Override public void start() {
      context.startService(new Intent(context, QueueService.class));
    }

    @Override public void afterLogin(User user) {
      start();
    }

    @Override public void afterLogout() {

    }

    @Override public void afterRefresh(User user) {

    }
  }

  @Singleton
  public static class ProcessNotifier implements TaskProcessor {
    /**
     * The current processing state starts at NOT_RUNNING, and listeners are told only when it
     * changes.
     */
    private TaskProcessor.State state = TaskProcessor.State.NOT_RUNNING;
    /**
     * Holds the class name of the last task that failed. Null means the last result was a success,
     * or that every queue has drained.
     */
    private String lastFailure = null;
    private final List<Listener> listeners = new LinkedList<Listener>();

    /**
     * Listeners fire only on a real transition. For example, two NOT_RUNNING reports in a row
     * notify them once at most.
     */
    private void notifyState(TaskProcessor.State state) {
      TaskProcessor.State oldState = this.state;
      this.state = state;
      if (oldState != state) {
        fireListeners();
      }
    }

    private void notifyLastFailure(String failure) {
      String oldFailure = lastFailure;
      lastFailure = failure;
      // The comparison handles null on either side. Going from null to null does not fire, null to
      // a name fires, and a name to the same name does not fire.
      boolean modified = oldFailure == null ? failure != null :
          !oldFailure.equals(failure);
      if (modified) {
        fireListeners();
      }
    }

    @Override public TaskProcessor.State getState() {
      return state;
    }

    @Override public String getLastFailedTaskClassName() {
      return lastFailure;
    }

    @Override public void addListener(Listener listener) {
      listeners.add(listener);
    }

    @Override public void removeListener(Listener listener) {
      listeners.remove(listener);
    }

    /**
     * Each listener runs inside its own try block, so a throwing listener is logged and the
     * remaining listeners are still called.
     */
    private void fireListeners() {
      for (Listener l : listeners) {
        try {
          l.onProcessingStateChanged();
        } catch (Throwable t) {
          SquareLog.error("Error in queue service listener", t);
        }
      }
    }
  }

  /**
   * Handles the result of one task taken from one queue, and decides whether that task is dropped
   * or kept for a later attempt.
   */
  private class TaskCallback implements Callback<SimpleResponse> {
    private final Task task;
    private final SerializedQueue<Task> taskQueue;

    public TaskCallback(SerializedQueue<Task> taskQueue, Task task) {
      this.task = task;
      this.taskQueue = taskQueue;
    }

    /**
     * Any response removes the task, even one with isSuccessful() false. Only the recorded failure
     * name differs.
     */
    @Override public void call(SimpleResponse response) {
      SquareLog.debug("%s %s.", task, response.isSuccessful() ? "succeeded" : "failed");
      taskQueue.remove();
      notifySuccessful(response.isSuccessful());
      executeNext();
    }

    /**
     * The task stays at the head of its queue. Nothing schedules a retry here, so it runs again on
     * the next start request.
     */
    @Override public void sessionExpired() {
      SquareLog.debug("Stopping task queue.");

      workflow.afterSessionExpired(context);

      notifySuccessful(false);
      stopSelf();
    }

    @Override public void networkError() {
      retryLater();
    }

    /**
     * A client error drops the task after logging it, so it is never resent, and processing moves
     * on to the next task.
     */
    @Override public void clientError(SimpleResponse response, int statusCode) {
      String taskName = task.getClass().getSimpleName();
      SquareLog.error("Client Error %d executing %s! %s %s", statusCode, taskName,
          response, task);

      notifySuccessful(false);

      taskQueue.remove();
      executeNext();
    }

    @Override public void serverError(String message, int statusCode) {
      retryLater();
    }

    /**
     * The task stays at the head of its queue. An alarm starts the service again 5 × 60 × 1000 =
     * 300000 ms from now. AlarmManager.RTC uses wall-clock time and does not wake a sleeping
     * device.
     */
    private void retryLater() {
      SquareLog.debug("Stopping task queue.");
      // Retry in 5 minutes.
      Context context = QueueService.this;
      Intent intent = new Intent(QueueService.this, QueueService.class);
      long nextRetry = System.currentTimeMillis() + (5 * 60 * 1000L);
      alarmManager.set(AlarmManager.RTC, nextRetry,
          PendingIntent.getService(context, -1, intent, 0));

      notifySuccessful(false);
      stopSelf();
    }

    /**
     * Same as a client error: the failure is logged and recorded, the task is removed, and the
     * next task runs.
     */
    @Override public void unexpectedError(Throwable t) {
      SquareLog.error("Error executing " + task + "!", t);

      notifySuccessful(false);

      taskQueue.remove();
      executeNext();
    }

    /**
     * Stores the task's fully qualified class name on failure, or null on success.
     */
    private void notifySuccessful(boolean successful) {
      notifier.notifyLastFailure(successful ? null : task.getClass().getName());
    }
  }

  /**
   * Starts the service when a connectivity broadcast carries network info whose state is
   * CONNECTED. Broadcasts without that extra, or for other states, are ignored.
   */
  public static class ConnectivityReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (network != null && NetworkInfo.State.CONNECTED == network.getState()) {
        context.startService(new Intent(context, QueueService.class));
      }
    }
  }
}
