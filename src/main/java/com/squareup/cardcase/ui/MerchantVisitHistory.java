/*
 * A view flipper that shows a paged receipt history and switches between the list and a message
 * sheet. The constructor inflates both children, builds the history source, wires it into the
 * adapter, starts the first load and opens receipt details on row clicks. Every load wraps a
 * ServerHistoryCallback in an AfterCallback that turns the adapter's loading state on when the
 * request is built and off in its after hook. The callback then shows the list, a no-receipts
 * sheet or an error depending on the outcome and on whether the adapter is empty. Later pages are
 * requested when the adapter reports scrolling to the end or a retry.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.AfterCallback;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ReceiptRowBuilder;
import com.squareup.history.AbstractPaymentHistory;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.history.ProcessingState;
import com.squareup.image.BitmapFetcher;
import com.squareup.logging.SquareLog;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.payment.Itemization;
import com.squareup.server.payment.PaymentService;
import com.squareup.server.payment.Refund;
import com.squareup.ui.CoreWorkflow;
import com.squareup.util.Strings;
import com.squareup.widgets.SafeViewFlipper;
import com.squareup.widgets.list.ReceiptLineItem;

import retrofit.core.Callback;

public class MerchantVisitHistory extends SafeViewFlipper implements ReceiptHistoryAdapter.Listener {
    /**
     * Reads from the same history object that the loads fill, so the list reflects each page as it
     * arrives.
     */
    protected final ReceiptHistoryAdapter listAdapter;

    private final CoreWorkflow workflow;
    private final PaymentService paymentService;

    private final AbstractPaymentHistory history;
    private final MessageSheet messageSheet;

    /**
     * @param merchant may be null if we're showing history for all merchants.
     */
    public MerchantVisitHistory(final Activity activity, final User merchant,
                                CoreWorkflow workflow, PaymentService paymentService, BitmapFetcher imageSource,
                                ReceiptRowBuilder builder) {
        super(activity);

        this.workflow = workflow;
        this.paymentService = paymentService;

        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated into this flipper, so the list and message sheet looked up below are its
        // children and can be chosen by id.
        layoutInflater.inflate(R.layout.card_details_visit_history, this);

        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised and cannot rely on them.
        history = getPaymentHistory(merchant);

        messageSheet = (MessageSheet) findViewById(R.id.message_sheet);

        final ListView listView = (ListView) this.findViewById(R.id.history_list);
        listAdapter = new ReceiptHistoryAdapter(layoutInflater, history, imageSource, builder);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);

        loadHistory();

        // True only for a single merchant's history; passed on so the detail screen is themed the
        // same way.
        final boolean isMerchantThemed = merchant != null;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PaymentHistoryItem item = listAdapter.getPaymentHistoryItemAtRow(position);
                // Rows that have no payment history item ignore clicks.
                if (null != item) {
                    final User payment_merchant;
                    if (merchant == null) {
                        // For the all-merchants view each receipt opens with its own payment's
                        // merchant.
                        payment_merchant = item.getPayment().getMerchant();
                    } else {
                        payment_merchant = merchant;
                    }
                  CardCaseReceiptDetailActivity.show(activity, item.getPayment(), payment_merchant, isMerchantThemed);
                }
            }
        });
    }

    /**
     * The default history is tied to one merchant; getErrorMessage casts the history back to
     * MerchantHistory, so an override returning another type must also override getErrorMessage.
     */
    protected AbstractPaymentHistory getPaymentHistory(User merchant) {
        return new MerchantHistory(merchant);
    }

    /**
     * Loads the first page of the history. If the server can't be contacted or there
     * are no receipts, the message sheet is displayed instead.
     */
    private void loadHistory() {
        // Always starts from the first page; the try-again button on the error sheet reuses this.
        history.loadInitial(whileAdapterShowsLoading(new ServerHistoryCallback()));
    }

    private AfterCallback<SimpleResponse> whileAdapterShowsLoading(
            final Callback<SimpleResponse> delegate) {
        // The loading state is switched on as soon as the wrapper is built, before the request
        // goes out, and cleared by the after hook below.
        listAdapter.setLoading(true);
        return new AfterCallback<SimpleResponse>(delegate) {
            @Override public void after() {
                listAdapter.setLoading(false);
            }
        };
    }

    private void showPaymentListSheet() {
        setDisplayedChildById(R.id.history_list);
    }

    /**
     * Show a no receipts message in the message sheet.
     */
    private void showNoTransactionsSheet() {
        final String title = getResources().getString(R.string.receipt_history_no_receipts_title);
        final String message = getErrorMessage();
        messageSheet.showMessage(title, message);
        setDisplayedChildById(R.id.message_sheet);
    }

    protected String getErrorMessage() {
      // Uses the history's user name in the no-receipts text, which depends on the cast described
      // at getPaymentHistory.
      final String userName = ((MerchantHistory) history).getUser().getName();
      return getResources().getString(R.string.receipt_history_no_receipts_message, userName);
    }

    /**
     * Shows a sheet with an error message if the list is empty, otherwise shows the list
     * with the error over it.
     *
     * @param responseTitle The displayed message's title.
     * @param responseMessage The displayed message's description.
     *
     * @see {@link #showErrorOverList(String, String)}.
     */
    private void showErrorIfNeeded(String responseTitle, String responseMessage) {
        // An empty list shows a full error sheet with a retry button; a non-empty list stays
        // visible and the overlay call does nothing.
        if(listAdapter.isEmpty()) {
            showErrorSheet(responseTitle, responseMessage);
        } else {
            showPaymentListSheet();
            showErrorOverList(responseTitle, responseMessage);
        }
    }

    private void showErrorSheet(String title, String message) {
        // The button reloads from the first page, not the next page.
        messageSheet.setErrorButton(R.string.try_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
            }
        });

        // Passing true makes the retry button visible.
        messageSheet.showMessage(title, message, true);
        setDisplayedChildById(R.id.message_sheet);
    }

    // Errors over a non-empty list are currently not displayed.
    private void showErrorOverList(String responseTitle, String responseMessage) {
    }

    /**
     * Builds receipt rows from the payment's primary itemization for the image and from the item
     * description for the subtitle.
     */
    public static class MerchantSpecificReceiptRowBuilder implements ReceiptRowBuilder {
        private final Context context;

        public MerchantSpecificReceiptRowBuilder(Context context) {
            this.context = context;
        }

        @Override
        public void setPlaceHolder(ImageView imageView, PaymentHistoryItem item) {
            final Itemization item_itemization = item.getPayment().getPrimaryItemization();
            ReceiptLineItem.setPlaceholder(context, item_itemization, imageView);
        }

        @Override
        public String getImageUrl(PaymentHistoryItem item) {
            final Itemization item_itemization = item.getPayment().getPrimaryItemization();
            // A payment with no primary itemization has no image URL.
            return (item_itemization == null) ? null : item_itemization.getImageUrl();
        }

        @Override
        public boolean setRowText(PaymentHistoryItem item, TextView title, TextView subtitle) {
            // A blank description hides the subtitle entirely instead of showing an empty line.
            if (Strings.isBlank(item.getDescription())) {
                subtitle.setVisibility(GONE);
            } else {
                subtitle.setText(item.getDescription());
                subtitle.setVisibility(VISIBLE);
            }
            // Returns whatever setAmountText reports, so a refunded row returns false.
            return setAmountText(item, title, context);
        }
    }

    /**
     * Sets the amount text for the given {@code amountText} view, depending on the history item.
     * @return false if the item was refunded, true otherwise
     */
    static public boolean setAmountText(PaymentHistoryItem item, TextView amountText, Context context) {
        // Only FINISHED items get amount text; any other state leaves the view untouched and still
        // returns true.
        boolean hasPurchaseStatus = true;
        if (item.getProcessingState() == ProcessingState.FINISHED) {
            Refund.Status refundStatus = item.getRefund().getStatus();
            // A refunded item still in progress shows the refund_requested text, and one no longer
            // in progress shows the refunded text, each combined with the formatted amount.
            if (refundStatus.isRefunded()) {
                final String statusString;
                if (refundStatus.isInProgress()) {
                    statusString = context.getString(R.string.refund_requested);
                } else {
                    statusString = context.getString(R.string.refunded);
                }
                amountText.setText(context.getString(R.string.receipt_history_refund,
                        item.getAmount().getFormatted(), statusString));
                hasPurchaseStatus = false;
            } else {
                // A finished item with no refund shows just the formatted amount.
                amountText.setText(item.getAmount().getFormatted());
            }
        }

        return hasPurchaseStatus;
    }

    @Override public void onScrolledToEndOfList() {
        // Scrolling to the end and pressing retry both fetch the next page the same way.
        history.loadMore(whileAdapterShowsLoading(new ServerHistoryCallback()));
    }

    @Override public void onRetryLoadMoreClicked() {
        history.loadMore(whileAdapterShowsLoading(new ServerHistoryCallback()));
    }

    private class ServerHistoryCallback implements Callback<SimpleResponse> {
        @Override
        public void call(SimpleResponse response) {
            // Checked after the page is processed: no rows at all shows the no-receipts sheet,
            // otherwise the list.
            if (listAdapter.isEmpty()) {
                showNoTransactionsSheet();
            } else {
                showPaymentListSheet();
            }
        }

        @Override
        public void sessionExpired() {
            // Only hands expiry to the workflow; the displayed sheet is left unchanged.
            workflow.afterSessionExpired(getContext());
        }

        @Override
        public void networkError() {
            final Resources res = getResources();
            final String title = res.getText(R.string.network_error_title).toString();
            final String message = res.getText(R.string.receipt_history_network_error_message).toString();
            showErrorIfNeeded(title, message);
        }

        @Override
        public void clientError(SimpleResponse response, int statusCode) {
            SquareLog.warning("Client error trying to load payment history data.", new Throwable());
            // The error title and message shown come from the server response body.
            showErrorIfNeeded(response.getTitle(), response.getMessage());
        }

        @Override
        public void serverError(String responseTitle, int statusCode) {
            SquareLog.warning("Server error trying to load payment history data.", new Throwable());
            // A non-null server text becomes the message, otherwise the default message is used;
            // the title is always the fixed server-error title.
            final String message = responseTitle != null ?
                    responseTitle : getResources().getString(R.string.history_server_error_message);
            showErrorIfNeeded(getResources().getString(R.string.history_server_error_title), message);
        }

        @Override
        public void unexpectedError(Throwable e) {
            // Only logged; apart from the loading state being cleared, the screen stays as it was.
            SquareLog.error("Unexpected error while loading payment history data.", e);
        }
    }

    private class MerchantHistory extends AbstractPaymentHistory {
        /**
         * Page size handed to ProcessResponseCallback; the request itself passes 16.
         */
        private static final int ITEMS_PER_REQUEST = 15;

        private final User user;
        public MerchantHistory(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }

        @Override
        public void loadInitial(Callback<SimpleResponse> delegate) {
            // The first page asks for receipts with no starting payment id, and the boolean passed
            // is false, unlike loadMore.
            paymentService.listReceipts(16, null, user.getId(),
                    new ProcessResponseCallback(delegate, false, ITEMS_PER_REQUEST));
        }

        @Override
        public void loadMore(Callback<SimpleResponse> delegate) {
            // Later pages start from getNextPaymentId(), the cursor kept by the base history.
            paymentService.listReceipts(16, getNextPaymentId(), user.getId(),
                    new ProcessResponseCallback(delegate, true, ITEMS_PER_REQUEST));
        }
    }
}
