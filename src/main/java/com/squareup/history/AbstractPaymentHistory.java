/*
 * Base for payment histories, holding one list of items kept newest first. Server pages arrive
 * through ProcessResponseCallback, which clears the list unless appending. It then converts each
 * payment to an item by its PaymentType, re-sorts the list, notifies the listener, and passes the
 * response on to the wrapped callback. The latest response decides hasMore and the id for the next
 * page. The protected helpers let subclasses change the list directly without notifying the
 * listener.
 */
package com.squareup.history;

import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.server.SimpleResponseProxy;
import com.squareup.server.payment.Payment;
import com.squareup.server.payment.PaymentsResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.core.Callback;

public abstract class AbstractPaymentHistory implements History<PaymentHistoryItem> {

  private final List<PaymentHistoryItem> items = new ArrayList<PaymentHistoryItem>();
  private PaymentsResponse lastResponse;
  private ChangeListener listener;

  @Override public void setChangeListener(ChangeListener listener) {
    this.listener = listener;
  }

  /**
   * Empty defaults that do nothing, not even call the callback; subclasses that load pages
   * override them.
   */
  @Override public void loadInitial(Callback<SimpleResponse> callback) {}

  @Override public void loadMore(Callback<SimpleResponse> callback) {}

  @Override public int size() {
    return items.size();
  }

  @Override public PaymentHistoryItem get(int location) {
    return items.get(location);
  }

  protected void fireChanged() {
    if (listener != null) listener.onChange();
  }

  protected String getNextPaymentId() {
    // Returns null before any response has been processed.
    return lastResponse != null ? lastResponse.getLastPaymentId() : null;
  }

  @Override public boolean hasMore() {
    // Returns true before the first response, so an initial load is always allowed.
    return lastResponse == null || lastResponse.hasMore();
  }

  private void processResponse(PaymentsResponse response) {
    // A null response leaves both lastResponse and the items unchanged and fires no notification.
    if (response == null) return;

    lastResponse = response;

    // Convert the payments to history items and add them to the list we model.
    for (Payment p : response.getPayments()) {
      PaymentType type = PaymentType.ofPayment(p);
      try {
        PaymentHistoryItem item = type.createItem(p);
        items.add(item);
      } catch (ParseException parseException) {
        SquareLog.error("Error parsing item [payment ID = '" + p.getPaymentId() + "]'",
            parseException);
      }
    }

    // Sort the payments from newest to oldest.
    Collections.sort(items, PaymentHistoryItem.DESCENDING_BY_DATE);

    // Notify the listener.
    fireChanged();
  }

  protected void clear() {
    items.clear();
  }

  protected void append(PaymentHistoryItem e) {
    items.add(e);
  }

  /**
   * Inserts before the first item with a strictly earlier completion time, keeping newest-first
   * order. For times 10:05, 10:00 and 09:50, a new 10:00 item is inserted at index 2, after the
   * existing 10:00. If no item is older, it goes at the end.
   */
  protected void insertByTimeCompleted(PaymentHistoryItem receivedPending) {
    Date timeCompleted = receivedPending.getTimeCompleted();
    for (int ii = 0; ii < items.size(); ++ii) {
      if (timeCompleted.after(items.get(ii).getTimeCompleted())) {
        items.add(ii, receivedPending);
        return;
      }
    }
    items.add(receivedPending);
  }

  protected void remove(PaymentHistoryItem item) {
    items.remove(item);
  }

  public final class ProcessResponseCallback extends SimpleResponseProxy<PaymentsResponse> {
    private final boolean append;
    private final int requestedCount;

    public ProcessResponseCallback(Callback<SimpleResponse> delegate, boolean append,
        int requestedCount) {
      super(delegate);
      this.append = append;
      this.requestedCount = requestedCount;
    }

    @Override public void call(PaymentsResponse response) {
      // Clearing before processing makes a non-append load replace the list rather than extend it.
      if (!append) AbstractPaymentHistory.this.clear();
      // The requested count is set on the response before it is stored as lastResponse.
      response.setRequestedCount(requestedCount);
      AbstractPaymentHistory.this.processResponse(response);
      // The delegate runs only after the list is updated and the listener has fired.
      delegate().call(response);
    }
  }
}
