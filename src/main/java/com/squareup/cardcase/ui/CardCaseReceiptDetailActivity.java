/*
 * Shows one payment's receipt. show() packs the Payment, the merchant and a theming flag into the
 * intent; onCreate reads them back and sets up the list and action bar, and each onResume rebuilds
 * every row into the adapter. Rows appear in a fixed order: date header, one line per itemization,
 * then tax, tip, total and refund where they apply.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.logging.SquareLog;
import com.squareup.server.User;
import com.squareup.server.payment.Itemization;
import com.squareup.server.payment.Payment;
import com.squareup.server.payment.Refund;
import com.squareup.ui.ReceiptDetailAdapter;
import com.squareup.util.Times;
import com.squareup.widgets.list.ReceiptDetailListItem;
import com.squareup.widgets.list.ReceiptLineItem;
import com.squareup.widgets.list.ReceiptLineRefundItem;
import com.squareup.widgets.list.ReceiptLineTotalItem;
import com.squareup.widgets.list.TaxItem;
import com.squareup.widgets.list.TipItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardCaseReceiptDetailActivity extends MerchantThemedActivity {

  private static final String IS_MERCHANT_THEMED_EXTRA = "com.squareup.ui.IS_MERCHANT_THEMED_EXTRA";
  protected static final String RECEIPT_EXTRA = "com.squareup.ui.RECEIPT_EXTRA";

  @Inject private CardCaseBitmaps cardCaseBitmaps;

  private ReceiptDetailAdapter itemAdapter;
  private Payment payment;
  private boolean isMerchantThemed;

  @Override protected void onCreate(Bundle bundle) {
    // The flag is read before super.onCreate, so the overridden isMerchantThemed() already returns
    // the intent value if the superclass asks during its own setup.
    isMerchantThemed = getIntent().getBooleanExtra(IS_MERCHANT_THEMED_EXTRA, false);
    super.onCreate(bundle);

    // The superclass may finish the activity during onCreate; in that case no layout, adapter or
    // payment is set up.
    if (!isFinishing()) {
      setContentView(R.layout.receipt_detail);

      final ListView itemList = (ListView) findById(android.R.id.list);
      itemAdapter = new ReceiptDetailAdapter(this);
      itemList.setAdapter(itemAdapter);

      payment = (Payment) getIntent().getSerializableExtra(RECEIPT_EXTRA);

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(merchant.getName());

      if (isMerchantThemed) {
        actionBar.setBackgroundDrawable(new MerchantColorBackground(merchant));
        loadMerchantImageIntoActionBar();
      }
    }
  }

  @Override protected boolean isMerchantThemed() {
    return isMerchantThemed;
  }

  @Override protected void onResume() {
    super.onResume();
    itemAdapter.replaceAll(getReceiptDisplayItems());
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static void show(Activity activity, Payment payment, User merchant,
      boolean isMerchantThemed) {
    final Intent intent = new Intent(activity, CardCaseReceiptDetailActivity.class);
    intent.putExtra(RECEIPT_EXTRA, payment);
    // This is the extra key under which the merchant is passed.
    intent.putExtra("com.squareup.cardcase.ui.MERCHANT", merchant);
    intent.putExtra(IS_MERCHANT_THEMED_EXTRA, isMerchantThemed);
    activity.startActivity(intent);
  }

  private List<ReceiptDetailListItem> getReceiptDisplayItems() {
    final List<ReceiptDetailListItem> items = new ArrayList<ReceiptDetailListItem>();
    // A color of 0 is passed to the header when the receipt is not merchant themed.
    int color = isMerchantThemed ? merchant.getCardColor() : 0;
    final Date timeOfPayment = getDate(payment.getTimeCompleted());
    items.add(new ReceiptDateTimeHeader(timeOfPayment, color));

    final List<Itemization> itemizations = payment.getItemizations();
    for (final Itemization itemization : itemizations) {
      items.add(new ReceiptLineItem(itemization, cardCaseBitmaps.getReceiptItemCache(),
          R.drawable.icon));
    }

    final int taxCents = payment.getTaxCents();
    if (taxCents > 0) {
      items.add(new TaxItem("", taxCents));
    }

    final int tipCents = payment.getTipCents();
    if (tipCents > 0) {
      items.add(new TipItem(tipCents));
    }

    // Make sure the total is included except when there is a single line (nothing to total), and
    // add the refund if applicable.
    if (items.size() != 2) {
      items.add(new ReceiptLineTotalItem(payment.getAmountCents()));
    }
    if (!Refund.NO_REFUND.equals(payment.getRefund())) {
      items.add(new ReceiptLineRefundItem(payment.getRefund().getAmountCents()));
    }

    return items;
  }

  private static Date getDate(String date) {
    Date realDate = null;
    try {
      realDate = Times.parseIso8601Date(date);
    } catch (ParseException ex) {
      SquareLog.error("Trouble parsing date " + date, ex);
    }
    // If parsing fails, the error is logged and null is returned, and the header is built with
    // that null date.
    return realDate;
  }
}
