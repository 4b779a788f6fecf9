/*
 * Shows one tab's receipt. onCreate builds the views and registers a service plugin that reports
 * every TabMonitorService binder change to setBinder. setBinder either subscribes this activity as
 * a TabListener for the monitored tab or calls loadTab for a one-time TabService fetch. Both paths
 * end in showTab, which stores the tab and rebuilds every row through getReceiptDisplayItems. The
 * tab, binder and monitoredTab fields are shared by these paths. stopListening runs on every
 * binder change and in onStop, so at most one listener registration exists at a time.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.ErrorLoggingCallback;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.list.TitleItem;
import com.squareup.history.HistoryTimes;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.server.payment.Itemization;
import com.squareup.tab.TabListener;
import com.squareup.tab.TabMonitorService;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.ui.CoreWorkflow;
import com.squareup.ui.ReceiptDetailAdapter;
import com.squareup.ui.ServiceLifecyclePlugin;
import com.squareup.util.Strings;
import com.squareup.widgets.list.ReceiptDetailListItem;
import com.squareup.widgets.list.ReceiptLineItem;
import com.squareup.widgets.list.ReceiptLineTotalItem;
import com.squareup.widgets.list.TaxItem;
import com.squareup.widgets.list.TipItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the receipt of a tab that is no longer open, given its id. The tab comes from the tab
 * monitor while it is monitored, and follows its updates there; otherwise it is fetched once from
 * the server.
 */
public class PaymentDetailActivity extends AbstractCardCaseActivity implements TabListener {

  /**
   * Intent extra key that getShowTabMonitorIntent writes and onCreate reads back; a missing extra
   * gives a null tabId.
   */
  private static final String EXTRA_TAB_ID = "com.squareup.cardcase.ui.TAB_ID";

  /** Poll interval asked of the tab monitor while the payment is processing. */
  private static final long PROCESSING_POLLING_RATE = TimeUnit.SECONDS.toMillis(2);

  /**
   * Used only by loadTab, for the fetch made when the monitor does not have the tab.
   */
  @Inject private TabService tabService;
  @Inject private CoreWorkflow workflow;
  @Inject private CardCaseBitmaps cardCaseBitmaps;

  private String tabId;
  /**
   * Last tab shown, null until the first fetch or monitor update; setBinder skips fetching when it
   * is set, and getFrequency reads it.
   */
  private Tab tab;
  /**
   * Current monitor binder, or null; changed only through setBinder.
   */
  private TabMonitorServiceBinder binder;
  /** Set while this screen listens to the tab's monitor. */
  private Tab monitoredTab;

  private ReceiptDetailAdapter itemAdapter;
  private ListView itemList;
  private View progress;
  private MessageSheet messageSheet;

  public static void show(Context context, String tabId) {
    context.startActivity(getShowTabMonitorIntent(context, tabId));
  }

  /**
   * An explicit intent to this activity whose only extra is the tab id.
   */
  public static Intent getShowTabMonitorIntent(Context context, String tabId) {
    Intent intent = new Intent(context, PaymentDetailActivity.class);
    intent.putExtra(EXTRA_TAB_ID, tabId);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The super class finishes the activity when logged out; nothing is set up then.
    if (isFinishing()) {
      return;
    }

    setContentView(R.layout.payment_detail);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.payment_detail_title);

    tabId = getIntent().getStringExtra(EXTRA_TAB_ID);

    itemList = (ListView) findById(android.R.id.list);
    itemAdapter = new ReceiptDetailAdapter(this);
    itemList.setAdapter(itemAdapter);
    progress = findById(R.id.payment_detail_progress);
    messageSheet = (MessageSheet) findById(R.id.payment_detail_message);
    // Retry reruns loadTab, which shows the spinner and hides this sheet again before fetching.
    messageSheet.setErrorButton(R.string.try_again, new View.OnClickListener() {
      @Override public void onClick(View v) {
        loadTab();
      }
    });

    // The plugin ties the TabMonitorService binding to the activity's lifecycle and reports binder
    // changes to setBinder, which also accepts null. The first fetch or subscription starts there,
    // not here.
    addPlugin(new ServiceLifecyclePlugin<TabMonitorServiceBinder>(this,
        TabMonitorService.class, TabMonitorServiceBinder.class,
        new ServiceLifecyclePlugin.Bound<TabMonitorServiceBinder>() {
          @Override public void onBinderChanged(TabMonitorServiceBinder binder) {
            setBinder(binder);
          }
        }));
  }

  /**
   * Removes the tab listener before the super class stops; the binder field is kept.
   */
  @Override protected void onStop() {
    stopListening();
    super.onStop();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow only finishes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * A monitored tab is taken from the monitor, which reports it at once and on every change.
   * Otherwise the tab is fetched, unless it is already shown.
   */
  private void setBinder(TabMonitorServiceBinder newBinder) {
    // Unsubscribing from the old binder first leaves at most one registration, even when the same
    // binder is reported twice.
    stopListening();
    binder = newBinder;
    if (binder == null) {
      return;
    }
    Tab fromMonitor = binder.getTab(tabId);
    if (fromMonitor != null) {
      monitoredTab = fromMonitor;
      // monitoredTab is set before addListener, so stopListening later removes the listener with
      // the same tab object.
      binder.addListener(fromMonitor, this);
    } else if (tab == null) {
      loadTab();
    }
  }

  /**
   * Repeatable: with no binder or no monitored tab it only clears the field.
   */
  private void stopListening() {
    if (binder != null && monitoredTab != null) {
      binder.removeListener(monitoredTab, this);
    }
    monitoredTab = null;
  }

  private void loadTab() {
    // The spinner stays up until showTab or showError hides it.
    progress.setVisibility(View.VISIBLE);
    messageSheet.setVisibility(View.GONE);
    // Every failure except an expired session ends in showError, which brings up the retry sheet.
    // The overridden error hooks call super first, keeping the base callback's own handling.
    tabService.tabStatus(tabId, new ErrorLoggingCallback<Tab>("Payment detail") {
      @Override public void call(Tab response) {
        showTab(response);
      }

      @Override public void sessionExpired() {
        // An expired session goes to the workflow instead of the retry sheet.
        workflow.afterSessionExpired(PaymentDetailActivity.this);
      }

      @Override public void networkError() {
        showError();
      }

      @Override public void clientError(Tab response, int statusCode) {
        super.clientError(response, statusCode);
        showError();
      }

      @Override public void serverError(String message, int statusCode) {
        super.serverError(message, statusCode);
        showError();
      }

      @Override public void unexpectedError(Throwable e) {
        super.unexpectedError(e);
        showError();
      }
    });
  }

  private void showError() {
    progress.setVisibility(View.GONE);
    // The list is hidden too, so rows of an earlier tab are not left under the message.
    itemList.setVisibility(View.GONE);
    messageSheet.showMessage(R.string.network_error_title, R.string.payment_detail_error_message,
        true);
  }

  /**
   * Shared by the fetch and the monitor paths. It stores the tab first, so getFrequency and
   * setBinder see the latest one, then replaces all rows at once.
   */
  private void showTab(Tab newTab) {
    tab = newTab;
    User merchant = tab.getMerchant();
    // Without a merchant the title stays as set in onCreate or by an earlier tab.
    if (merchant != null) {
      getSupportActionBar().setTitle(merchant.getName());
    }
    itemAdapter.replaceAll(getReceiptDisplayItems(tab));
    progress.setVisibility(View.GONE);
    messageSheet.setVisibility(View.GONE);
    itemList.setVisibility(View.VISIBLE);
  }

  private List<ReceiptDetailListItem> getReceiptDisplayItems(Tab tab) {
    // Rows follow a fixed order: header, optional processing note, line items, tax, tip, total,
    // then optional loyalty text.
    final List<ReceiptDetailListItem> items = new ArrayList<ReceiptDetailListItem>();

    final Date closedAt = tab.getClosedAt();
    // The closing time comes first and the creation time is the fallback; both may be null.
    final Date time = closedAt != null ? closedAt : tab.getCreatedAt();
    if (tab.isException()) {
      // A declined row shows the short time, or an empty string when the tab has neither time.
      items.add(new DeclinedLineItem(time != null ? HistoryTimes.getShortTime(this, time) : ""));
    } else {
      items.add(new ReceiptDateTimeHeader(time, 0));
    }
    if (tab.isProcessing()) {
      items.add(new TitleItem(getString(R.string.payment_detail_processing)));
    }

    // Each itemization becomes one row, and every row uses the same receipt item bitmap cache.
    for (Itemization itemization : tab.getItemizations()) {
      items.add(new ReceiptLineItem(itemization, cardCaseBitmaps.getReceiptItemCache(),
          R.drawable.icon));
    }
    // Tax and tip rows appear only for amounts above zero; a tab with 0 tip cents shows tax and
    // total only. The total row is always added.
    if (tab.getTaxCents() > 0) {
      items.add(new TaxItem("", tab.getTaxCents()));
    }
    if (tab.getTipCents() > 0) {
      items.add(new TipItem(tab.getTipCents()));
    }
    items.add(new ReceiptLineTotalItem(tab.getAmountCents()));

    // The loyalty text becomes a row only when it is not blank.
    if (!Strings.isBlank(tab.getLoyaltyText())) {
      items.add(new TitleItem(tab.getLoyaltyText()));
    }
    return items;
  }

  // TabListener, for the monitored tab only.

  @Override public long getFrequency() {
    // Read against the current tab: while it is processing the monitor is asked for 2000 ms
    // polling, otherwise TabListener.MAXIMUM_FREQUENCY.
    return tab != null && tab.isProcessing() ? PROCESSING_POLLING_RATE
        : TabListener.MAXIMUM_FREQUENCY;
  }

  @Override public void onTabUpdated(Tab updated) {
    // Each update rebuilds the whole receipt, so a payment that stops processing loses its
    // processing row and, through getFrequency, its 2 s polling.
    showTab(updated);
  }

  @Override public void onTabForgotten(Tab forgotten) {
    // The last state stays on screen.
  }
}
