/*
 * Adapts a paged payment history to a list, adding one trailing "load more" row whenever the
 * history reports more to fetch. Changes in the history are forwarded to every registered
 * DataSetObserver. Building or reading the trailing row asks the listener to load the next page
 * unless loading is already set. setLoading swaps that row between its label and its spinner.
 * Payment rows reuse a ReceiptHistoryRow when the recycled view is one.
 */
package com.squareup.cardcase.ui;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.squareup.cardcase.R;
import com.squareup.cardcase.ReceiptHistoryRow;
import com.squareup.cardcase.ReceiptRowBuilder;
import com.squareup.history.History;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.history.ProcessingState;
import com.squareup.image.BitmapFetcher;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides the rows of the card case payments list, which are sometimes recent payments and sometimes a "load more"
 * row that signals the app to load further payments.
 */
public class ReceiptHistoryAdapter implements ListAdapter {

  public interface Listener {
    /**
     * Called when the load more row is requested while not already loading.
     */
    void onScrolledToEndOfList();

    /**
     * Called immediately when the retry button is clicked.
     */
    void onRetryLoadMoreClicked();
  }

  /**
   * These view types must stay below getViewTypeCount, which is 2.
   */
  static final int PAYMENT_ROW_TYPE = 0;
  static final int LOAD_MORE_ROW_TYPE = 1;

  /** Item ID given to the "load more" row. */
  public static final long LOAD_MORE_ITEM_ID = -100;

  /**
   * Registering the same observer twice keeps only one entry, because a set is used.
   */
  private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
  private final LayoutInflater inflater;
  private final History<PaymentHistoryItem> paymentHistory;
  private final View loadMoreView;

  private BitmapFetcher imageSource;
  private ReceiptRowBuilder builder;
  private Listener listener = null;
  private boolean loading;

  public ReceiptHistoryAdapter(LayoutInflater inflater, History<PaymentHistoryItem> paymentHistory, BitmapFetcher imageSource,
      ReceiptRowBuilder builder) {
    this.inflater = inflater;
    this.paymentHistory = paymentHistory;
    this.imageSource = imageSource;
    this.builder = builder;
    // One load-more view is inflated up front and returned for every load-more row, whatever the
    // recycled view is.
    this.loadMoreView = inflater.inflate(R.layout.core_load_more_row, null, false);

    View.OnClickListener retryListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) listener.onRetryLoadMoreClicked();
      }
    };
    loadMoreView.findViewById(R.id.retry_button).setOnClickListener(retryListener);

    // The adapter sets itself as the history's change listener, so each history change notifies
    // every registered list observer.
    paymentHistory.setChangeListener(new History.ChangeListener() {
      @Override public void onChange() {
        for (DataSetObserver observer : observers) {
          observer.onChanged();
        }
      }
    });
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override public boolean areAllItemsEnabled() {
    return true;
  }

  @Override public boolean isEnabled(int position) {
    return true;
  }

  @Override public void registerDataSetObserver(DataSetObserver observer) {
    observers.add(observer);
  }

  @Override public void unregisterDataSetObserver(DataSetObserver observer) {
    observers.remove(observer);
  }

  @Override public int getCount() {
    // For example, 20 loaded payments with more available give a count of 21, and position 20 is
    // the load-more row. With nothing more available the count is 20.
    return paymentHistory.size() + (paymentHistory.hasMore() ? 1 : 0);
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * INVISIBLE rather than GONE keeps the row's size steady while the label and the spinner swap.
   */
  public void setLoading(boolean loading) {
    this.loading = loading;

    loadMoreView.findViewById(R.id.load_more).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    loadMoreView.findViewById(R.id.load_more_spinner).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
  }

  @Override public Object getItem(int position) {
    Object item;
    switch (getItemViewType(position)) {
      case LOAD_MORE_ROW_TYPE:
        // Reading this row is what triggers paging. Callers should set loading to true once paging
        // starts, or every redraw of the row fires the listener again.
        if (listener != null && !isLoading()) listener.onScrolledToEndOfList();
        item = null;
        break;
      case PAYMENT_ROW_TYPE:
        item = paymentHistory.get(position);
        if (((PaymentHistoryItem) item).getProcessingState() == ProcessingState.PENDING) {
          // Items in the pending state are handed out with their state changed to retry. Other
          // items are returned as the history holds them.
          item = ((PaymentHistoryItem) item).withProcessingState(ProcessingState.RETRY);
        }
        break;
      default:
        throw new AssertionError("Unknown type: " + getItemViewType(position));
    }
    return item;
  }

  @Override public long getItemId(int position) {
    // Ids are plain positions, and the load-more row uses LOAD_MORE_ITEM_ID. This matches
    // hasStableIds returning false.
    return position < paymentHistory.size() ? position : LOAD_MORE_ITEM_ID;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // Going through getItem means that drawing the load-more row also fires the paging side
    // effect.
    Object item = getItem(position);

    View result;
    if (item instanceof PaymentHistoryItem) {
      ReceiptHistoryRow row;
      // A recycled view that is not a ReceiptHistoryRow, such as the shared load-more view, is not
      // reused. A new row is inflated instead.
      if (convertView instanceof ReceiptHistoryRow) {
        row = ((ReceiptHistoryRow) convertView);
        result = row;
      } else {
        row = (ReceiptHistoryRow) inflater.inflate(R.layout.receipt_history_row, parent, false);
        result = row;
      }

      row.updateUi((PaymentHistoryItem) item, imageSource, builder);
    } else {
      result = loadMoreView;
    }
    return result;
  }

  @Override public int getItemViewType(int position) {
    return position < paymentHistory.size() ? PAYMENT_ROW_TYPE : LOAD_MORE_ROW_TYPE;
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  @Override public boolean isEmpty() {
    // Only payments count here, so a list showing just the load-more row still reports itself as
    // empty.
    return paymentHistory.size() == 0;
  }

  public PaymentHistoryItem getPaymentHistoryItemAtRow(int position) {
    // Unlike getItem, this never calls the listener and never changes the processing state. It
    // returns null for the load-more position.
    return position < paymentHistory.size() ? paymentHistory.get(position) : null;
  }
}
