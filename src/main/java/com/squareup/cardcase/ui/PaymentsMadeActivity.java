/*
 * Hosts a MerchantVisitHistory built with no merchant. Its pages come from AllPaymentsHistory,
 * which asks PaymentService for receipts across all merchants. Its rows come from
 * AllMerchantsReceiptRowBuilder, which writes each payment's merchant name into the subtitle. The
 * inner view's constructor reads this activity's injected fields, so it is built only after
 * super.onCreate returns and the logged-out check passes.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.history.AbstractPaymentHistory;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.server.SimpleResponse;
import com.squareup.server.User;
import com.squareup.server.payment.PaymentService;
import com.squareup.ui.CoreWorkflow;

import retrofit.core.Callback;

/**
 * Lists the payments the user has made at all merchants, with "load more"; a row opens its receipt.
 */
public class PaymentsMadeActivity extends AbstractCardCaseActivity {

  @Inject private CoreWorkflow workflow;
  @Inject private PaymentService paymentService;
  @Inject private CardCaseBitmaps bitmaps;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The super class finishes the activity when logged out; nothing is set up then.
    if (isFinishing()) {
      return;
    }

    setContentView(new AllMerchantsVisitHistory());

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.merchant_visits);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The visit history with no merchant. Being an inner class, it can reach this activity's
   * services while the super constructor already loads the first page.
   */
  private class AllMerchantsVisitHistory extends MerchantVisitHistory {
    AllMerchantsVisitHistory() {
      // A null merchant is passed; getPaymentHistory below ignores its argument and always pages
      // through every receipt.
      super(PaymentsMadeActivity.this, null, workflow, paymentService,
          bitmaps.getVisitHistoryItemCache(), new AllMerchantsReceiptRowBuilder(PaymentsMadeActivity.this));
    }

    @Override protected AbstractPaymentHistory getPaymentHistory(User merchant) {
      return new AllPaymentsHistory();
    }

    @Override protected String getErrorMessage() {
      return getResources().getString(R.string.payments_made_no_receipts_message);
    }
  }

  /**
   * The customer's payments at every merchant, a page at a time.
   */
  private class AllPaymentsHistory extends AbstractPaymentHistory {
    /**
     * Requests ask for 16 receipts, while ProcessResponseCallback is given 15 as the page size.
     */
    private static final int ITEMS_PER_REQUEST = 15;

    @Override public void loadInitial(Callback<SimpleResponse> delegate) {
      // One more than a page is asked for, which tells whether there are more.
      paymentService.listReceipts(ITEMS_PER_REQUEST + 1, null,
          new ProcessResponseCallback(delegate, false, ITEMS_PER_REQUEST));
    }

    @Override public void loadMore(Callback<SimpleResponse> delegate) {
      // getNextPaymentId is the cursor left by the previous page; true here and false in
      // loadInitial mark a follow-up page against the first.
      paymentService.listReceipts(ITEMS_PER_REQUEST + 1, getNextPaymentId(),
          new ProcessResponseCallback(delegate, true, ITEMS_PER_REQUEST));
    }
  }

  /**
   * Like the merchant's own history rows, but the note names the merchant of each payment.
   */
  private static class AllMerchantsReceiptRowBuilder
      extends MerchantVisitHistory.MerchantSpecificReceiptRowBuilder {
    AllMerchantsReceiptRowBuilder(Context context) {
      super(context);
    }

    @Override public boolean setRowText(PaymentHistoryItem item, TextView title,
        TextView subtitle) {
      // The base class's text and active flag are kept; only the subtitle changes.
      boolean active = super.setRowText(item, title, subtitle);
      User merchant = item.getPayment().getMerchant();
      // A payment without a merchant keeps the subtitle the base class set.
      if (merchant != null) {
        subtitle.setText(merchant.getName());
        // Forcing the subtitle visible undoes any hiding done by the base class.
        subtitle.setVisibility(TextView.VISIBLE);
      }
      return active;
    }
  }
}
