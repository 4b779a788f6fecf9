/*
 * Checks the payment screens end to end against the test server held by the App rule. A tab is
 * opened and closed through the app's own TabService while the server adds an item, and the
 * screens must then show that payment. The receipt test binds TabMonitorService by hand, opens the
 * payment detail for the closed tab and reads every visible text in its list. The account test
 * reaches purchases from the action bar and the account screen. Answer turns TabService's
 * asynchronous callbacks into a blocking wait, and texts lays a list out at a fixed size so its
 * rows exist without a display.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonObject;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.server.cardcase.CloseTabResponse;
import com.squareup.server.cardcase.OpenTabResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.tab.TabMonitorService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import retrofit.core.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics: receipt rows size their item placeholders with Fonts.autoFitText, which never
 * ends where measured text width does not follow the text size (legacy graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentScreensTest {
  @Rule public final App app = new App();

  @Test public void paymentDetailShowsTheReceiptOfAClosedTab() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    // Bound before any tab exists, so a binding to TabMonitorService made from here on receives
    // the service's real binder.
    bindTabMonitor();
    // Two items at 425 cents give the line total of 850 cents that is checked below as $8.50.
    JsonObject tab = closedTab("101", "Flat White", 425, 2);

    PaymentDetailActivity.show(home, tab.get("id").getAsString());
    Activity detail = App.follow(home);
    List<String> rows = texts((ListView) detail.findViewById(android.R.id.list));
    assertTrue(rows.toString(), rows.contains("Flat White"));
    // The quantity appears as a multiplication sign followed by the count.
    assertTrue(rows.toString(), rows.contains("\u00d7 2"));
    assertTrue(rows.toString(), rows.contains("$8.50"));
    // The expected total is whatever the server computed for the tab, formatted by amount() in the
    // same way the screen shows money.
    assertTrue(rows.toString(), rows.contains(amount(tab)));
    assertEquals("Blue Door Coffee",
        ((SherlockFragmentActivity) detail).getSupportActionBar().getTitle());
  }

  @Test public void purchasesRowOfTheAccountScreenListsThePayments() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    String first = amount(closedTab("101", "Flat White", 425, 1));
    String second = amount(closedTab("102", "Rye Loaf", 650, 1));

    ((SherlockFragmentActivity) home).getSupportActionBar().setSelectedNavigationItem(3);
    Activity account = App.follow(home);
    account.findViewById(R.id.user_account_purchases).performClick();
    Activity payments = App.follow(account);
    List<String> rows = texts((ListView) payments.findViewById(R.id.history_list));
    assertTrue(rows.toString(), rows.contains(first));
    assertTrue(rows.toString(), rows.contains("Blue Door Coffee"));
    assertTrue(rows.toString(), rows.contains(second));
    assertTrue(rows.toString(), rows.contains("Golden Crust Bakery"));
  }

  /**
   * A tab opened through the app's TabService, rung up by the merchant's register and closed
   * again; returns the tab as the register saw it.
   */
  private JsonObject closedTab(String merchantId, String item, int priceCents, int quantity)
      throws Exception {
    TabService tabs = App.get(TabService.class);
    Answer<OpenTabResponse> opened = new Answer<OpenTabResponse>();
    // The call returns at once; the outcome arrives later through the opened callback.
    tabs.openTab(merchantId, false, opened);
    // Blocks until the server answers; any error callback becomes an AssertionError here.
    String tabId = opened.await().getTabId();
    // The server adds the item as the merchant's side would. The returned object is the tab after
    // that change, so its amount_cents includes the item.
    JsonObject tab = app.server.addItem(tabId, item, priceCents, quantity);
    Answer<CloseTabResponse> closed = new Answer<CloseTabResponse>();
    tabs.closeTab(tabId, closed);
    // Waiting for the close keeps later steps from seeing a tab that is still open.
    closed.await();
    return tab;
  }

  private static String amount(JsonObject tab) {
    int cents = tab.get("amount_cents").getAsInt();
    // Integer division and remainder split the cents: 425 gives $4.25, 650 gives $6.50, and 5
    // gives $0.05 through the %02d padding. Locale.US keeps the dot and ASCII digits whatever the
    // default locale is.
    return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
  }

  /** Does the host's part: creates the monitor service and hands its binder to binding clients. */
  private static void bindTabMonitor() {
    Application application = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(application, TabMonitorService.class);
    // create() runs the service's onCreate, so the binder comes from a service that is already set
    // up.
    TabMonitorService service =
        Robolectric.buildService(TabMonitorService.class, intent).create().get();
    // Robolectric does not create bound services by itself. Registering this binder for the intent
    // makes bindService hand it to the client's connection.
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(application, TabMonitorService.class), service.onBind(intent));
  }

  /** The texts shown in the list's rows, once it has rows with text. */
  private static List<String> texts(final ListView list) throws Exception {
    final List<String> texts = new ArrayList<String>();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Measuring and laying out at 480 by 1600 pixels on every poll makes the list build rows
        // from its adapter; without a layout pass there are no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Cleared on every poll, so the result holds only the last pass and no texts repeated from
        // earlier passes.
        texts.clear();
        collect(list, texts);
        return !texts.isEmpty();
      }
    });
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    // Hidden views and their subtrees are skipped, and text views with empty text add nothing.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Depth-first in child order, so texts come row by row in display order.
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
  }

  /** A callback that must be answered with call(). */
  private static class Answer<T> implements Callback<T> {
    /**
     * Written by whichever callback fires and read by await. In every path answered is set after
     * data or failure, so the wait never ends before the result is stored.
     */
    private T data;
    private String failure;
    private boolean answered;

    /**
     * Polls until any callback has fired. A failure recorded by fail() is rethrown as an
     * AssertionError carrying its description; otherwise the received data is returned.
     */
    T await() throws Exception {
      App.await(new Callable<Boolean>() {
        @Override public Boolean call() {
          return answered;
        }
      });
      if (failure != null) throw new AssertionError(failure);
      return data;
    }

    private void fail(String what) {
      failure = what;
      answered = true;
    }

    @Override public void call(T data) {
      this.data = data;
      answered = true;
    }

    @Override public void clientError(T body, int code) {
      // Only the status code is kept; the error body is ignored.
      fail("clientError " + code);
    }

    @Override public void unexpectedError(Throwable e) {
      fail("unexpectedError " + e);
    }

    @Override public void serverError(String message, int code) {
      fail("serverError " + code);
    }

    @Override public void networkError() {
      fail("networkError");
    }

    @Override public void sessionExpired() {
      fail("sessionExpired");
    }
  }
}
