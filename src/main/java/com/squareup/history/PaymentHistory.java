/*
 * Presents one list made of the user's pending payments followed by the server-loaded history held
 * by the base class. Pending items are built from PendingPayments at construction and kept current
 * through its listener callbacks. When a pending task is removed, it moves into the base list as a
 * finished item, unless it is a failed capture. A nested listener on the failed-capture queue
 * inserts failed card items into the base list and appends them again after each clear.
 */
package com.squareup.history;

import com.squareup.logging.SquareLog;
import com.squareup.queue.Capture;
import com.squareup.queue.Cash;
import com.squareup.queue.SerializedQueue;
import com.squareup.queue.Task;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.payment.PaymentService;
import com.squareup.user.PendingPayments;
import com.squareup.user.Queues;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit.core.Callback;

/**
 * Composite payments list. Prepends merchant's pending payments list onto their server
 * payments list.
 */
public class PaymentHistory extends AbstractPaymentHistory implements PendingPayments.Listener {
  /**
   * Page size handed to ProcessResponseCallback; each list request asks the server for one item
   * more than this.
   */
  private static final int ITEMS_PER_REQUEST = 50;

  private final PendingPayments pendingPayments;

  /** Keep these sorted such that newest is first. */
  private final List<PaymentHistoryItem> pendingItems = new LinkedList<>();

  private final PaymentService paymentService;
  private final User user;
  private final FailedQueueListener failedListener;

  /**
   * Pending items are loaded before this object registers as a PendingPayments listener. The
   * failed listener is attached while still marked initializing, so entries it receives during
   * setListener update the list without firing change events.
   */
  public PaymentHistory(User user, PaymentService paymentService) {
    this.user = user;
    this.paymentService = paymentService;
    pendingPayments = PendingPayments.forUser(user);

    initializePendingPayments();

    pendingPayments.addListener(this);

    failedListener = new FailedQueueListener();
    Queues.forUser(user).getFailedCaptures().setListener(failedListener);
    failedListener.setInitializing(false); // Ready to report changes.
  }

  @Override public void loadInitial(Callback<SimpleResponse> outerCallback) {
    paymentService.list(ITEMS_PER_REQUEST + 1, null,
        new ProcessResponseCallback(outerCallback, false, ITEMS_PER_REQUEST));
  }

  @Override public void loadMore(Callback<SimpleResponse> outerCallback) {
    // Continues from the cursor supplied by getNextPaymentId, passing true where loadInitial
    // passes false.
    paymentService.list(ITEMS_PER_REQUEST + 1, getNextPaymentId(),
        new ProcessResponseCallback(outerCallback, true, ITEMS_PER_REQUEST));
  }

  /**
   * Failed captures live in the base list, so they are appended again once it is emptied. The null
   * check covers a call made before the constructor has assigned failedListener.
   */
  @Override public void clear() {
    super.clear();
    if (failedListener != null) failedListener.appendFailures();
  }

  /**
   * Each add goes to index 0, so each source list ends up reversed and every cash item precedes
   * every capture: captures [A, B] and cash [C] give [C, B, A].
   */
  private void initializePendingPayments() {
    pendingItems.clear();

    if (pendingPayments.getTotalCount() == 0) return;

    for (Capture capture : pendingPayments.getCapturesAsList()) {
      addPendingCapture(capture);
    }

    for (Cash cash : pendingPayments.getCashAsList()) {
      addPendingCash(cash);
    }
  }

  private void addPendingCapture(Capture capture) {
    pendingItems.add(0, CardItem.pending(capture, user));
  }

  private void addPendingCash(Cash cash) {
    pendingItems.add(0, CashItem.pending(cash, user));
  }

  /**
   * ADD puts a new Cash or Capture at the head of the pending list; other task types are ignored
   * with no event. REMOVE fires a change even when no matching item was found.
   */
  @Override public void onPendingPaymentsChanged(PendingPayments.Event event) {
    Task task = event.getTask();
    switch (event.getType()) {
      case ADD: {
        if (task instanceof Cash) {
          addPendingCash((Cash) task);
          fireChanged();
        } else if (task instanceof Capture) {
          addPendingCapture((Capture) task);
          fireChanged();
        }
        break;
      }
      case REMOVE: {
        PaymentHistoryItem pending = removePendingByTask(task);
        // A failed capture is only removed here; failed card items reach the list through
        // FailedQueueListener.onAdd.
        if (pending != null && !isFailedCapture(task)) {
          insertProcessedItem(pending.withProcessingState(ProcessingState.FINISHED));
        }
        fireChanged();
        break;
      }
    }
  }

  private static boolean isFailedCapture(Task task) {
    return task instanceof Capture && ((Capture) task).isFailed();
  }

  @Override public int size() {
    return pendingItems.size() + super.size();
  }

  /**
   * Pending items take the first indices: with 2 pending items, get(1) returns the second pending
   * item and get(5) returns base item 3.
   */
  @Override public PaymentHistoryItem get(int location) {
    return location < pendingItems.size() ? pendingItems.get(location)
        : super.get(location - pendingItems.size());
  }

  /**
   * Removes a given task from the pending list.
   *
   * @return the removed item.
   */
  private PaymentHistoryItem removePendingByTask(Task task) {
    // The id must match getPaymentId of a pending item. A task that is neither Cash nor Capture
    // yields null, which is logged with a Throwable to record the call stack.
    String id = taskId(task);
    if (id == null) {
      SquareLog.error("null ID on task " + task, new Throwable());
      return null;
    }

    int itemIndex = -1;
    for (int i = 0; i < pendingItems.size(); i++) {
      if (id.equals(pendingItems.get(i).getPaymentId())) {
        itemIndex = i;
        break;
      }
    }
    if (itemIndex < 0) {
      SquareLog.error("item not found: " + id, new Throwable());
      return null;
    }

    PaymentHistoryItem pendingItem = pendingItems.remove(itemIndex);

    return pendingItem;
  }

  private void insertProcessedItem(PaymentHistoryItem item) {
    insertByTimeCompleted(item);
  }

  /**
   * Cash is keyed by its UUID and Capture by its authorization id; any other task yields null.
   */
  public static String taskId(Task task) {
    return (task instanceof Cash) ? ((Cash) task).getUuid() :
        ((task instanceof Capture) ? ((Capture) task).getAuthorizationId() :
            null);
  }

  /** Returns the payment history attached to the user, creating it on first use. */
  public static PaymentHistory forUser(User user, final PaymentService paymentService) {
    return user.getExtension(new User.Extender<PaymentHistory>() {
      @Override public Class<PaymentHistory> extensionType() {
        return PaymentHistory.class;
      }

      @Override public PaymentHistory createFor(User user) {
        return new PaymentHistory(user, paymentService);
      }
    });
  }

  /** Keeps track of card payments in the failed queue. */
  private final class FailedQueueListener implements SerializedQueue.Listener<Task> {
    /**
     * While true, list updates happen without fireChanged; the constructor clears it once the
     * listener is attached.
     */
    private boolean initializing = true;

    /** Items from the failed queue. */
    private final List<CardItem> captures = new ArrayList<>();

    private void setInitializing(boolean initializing) {
      this.initializing = initializing;
    }

    /**
     * Every entry adds exactly one element to captures, null for a non-Capture, so onRemove, which
     * drops index 0 per removal, stays in step with the adds.
     */
    @Override
    public void onAdd(Task entry) {
      if (!(entry instanceof Capture)) {
        SquareLog.warning("Unexpected non-Capture in failed queue: " + entry);
        captures.add(null);
      } else {
        Capture capture = (Capture) entry;
        CardItem failedItem = CardItem.failed(capture, user);
        insertProcessedItem(failedItem);
        captures.add(failedItem);
        if (!initializing) fireChanged();
      }
    }

    @Override
    public void onRemove() {
      // A null placeholder is discarded without touching the list or firing an event.
      CardItem removed = captures.remove(0);
      if (removed != null) {
        remove(removed);
        if (!initializing) fireChanged();
      }
    }

    private void appendFailures() {
      for (CardItem capture : captures) {
        if (capture != null) append(capture);
      }
    }
  }
}
