/*
 * Drives the visit history and receipt screens through the running app with Robolectric. A
 * signed-in user opens a shop, pay posts paid tabs to app.server over HTTP, and the tests then
 * page the visit list, open a receipt and check its lines. texts flattens a view tree into one
 * string of visible TextView texts, and the assertions compare that string. Waits go through
 * App.await because the lists fill from network calls that finish after the clicks that start
 * them.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.squareup.Authenticator;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.server.User;
import com.squareup.server.payment.Payment;
import com.squareup.widgets.SafeViewFlipper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // receipt rows fit their placeholder text by measuring it
public class VisitHistoryTest {
  @Rule public final App app = new App();

  /**
   * Sixteen tabs are one more than a page of fifteen, so the first load ends in a load-more row
   * and the second load brings exactly one visit.
   */
  @Test public void pastVisitsPageByFifteenAndOpenAReceipt() throws Exception {
    Activity detail = openShop(app.signIn("pat@example.com", true));
    User merchant = (User) detail.getIntent().getSerializableExtra("com.squareup.cardcase.ui.MERCHANT");
    // Made before the visits screen opens, so its first load already sees all of them: Latte 1 at
    // $3.01 up to Latte 16 at $3.16.
    pay(app, merchant.getId(), 16);
    detail.findViewById(R.id.past_purchases_row).performClick();
    Activity visits = App.follow(detail);

    final ListView list = (ListView) visits.findViewById(R.id.history_list);
    // The adapter is only set once a network load returns, so the wait checks for an adapter as
    // well as for rows.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
      }
    });
    assertEquals(16, list.getAdapter().getCount()); // 15 visits and "load more"
    // Position 15, the sixteenth row, carries the marker id instead of a visit's id.
    assertEquals(ReceiptHistoryAdapter.LOAD_MORE_ITEM_ID, list.getAdapter().getItemId(15));
    list.setSelection(15); // scrolling to "load more" asks for the page before the 15th visit
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Passes once position 15 holds a visit with id 15 instead of the load-more marker.
        return list.getAdapter().getItemId(15) == 15;
      }
    });
    // A count still of 16 means the one older visit took the marker's row and no new load-more row
    // followed it.
    assertEquals(16, list.getAdapter().getCount());
    // Visits are listed newest first, so the visit fetched last is the oldest tab, Latte 1.
    assertEquals("Latte 1", ((PaymentHistoryItem) list.getAdapter().getItem(15)).getPayment()
        .getItemizations().get(0).getName());

    // getChildAt indexes visible child views, not adapter positions, so the list is scrolled back
    // until row 0 has a child again.
    list.setSelection(0);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0;
      }
    });
    // Row 0 is the newest tab: Latte 16 at 316 cents plus the $0.27 tax the server added gives
    // $3.43.
    assertTrue(texts(list.getChildAt(0)), texts(list.getChildAt(0))
        .startsWith(" | $3.43 | Tab at " + merchant.getName()));
    list.performItemClick(list.getChildAt(0), 0, 0);
    Activity receipt = App.follow(visits);
    assertTrue(receipt instanceof CardCaseReceiptDetailActivity);
    String lines = texts(receipt.findViewById(android.R.id.list));
    // There is no tip line because no tip was given, and a Total line appears because tax is a
    // second line after the item.
    assertTrue(lines, lines.endsWith(" | Latte 16 | $3.16 | Tax | $0.27 | Total | $3.43"));
  }

  @Test public void offlineShowsTryAgainThenNoVisits() throws Exception {
    Activity detail = openShop(app.signIn("pat@example.com", true));
    User merchant = (User) detail.getIntent().getSerializableExtra("com.squareup.cardcase.ui.MERCHANT");
    // Stopping the server before the click makes the screen's first history load fail.
    app.server.stop();
    detail.findViewById(R.id.past_purchases_row).performClick();
    final Activity visits = App.follow(detail);
    final TextView title = (TextView) visits.findViewById(R.id.message_title);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return title.getText().toString().equals("Network Error");
      }
    });
    // The message sheet is one child of a flipper; its being the current child means the error,
    // not the list, is on screen.
    SafeViewFlipper flipper = (SafeViewFlipper) visits.findViewById(R.id.message_sheet).getParent();
    assertEquals(R.id.message_sheet, flipper.getCurrentView().getId());

    // The server is started again before Try Again so the retry succeeds; this user has paid no
    // tabs here, so the answer is the empty state.
    app.server.start();
    visits.findViewById(R.id.message_button).performClick(); // "Try Again"
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return title.getText().toString().equals("No Purchases Yet");
      }
    });
    assertEquals("You haven't made any purchases at " + merchant.getName() + " yet.",
        ((TextView) visits.findViewById(R.id.message)).getText().toString());
    // The empty state offers no retry button.
    assertEquals(View.GONE, visits.findViewById(R.id.message_button).getVisibility());
  }

  /**
   * Receipt lines: each item, then tax and tip when there are any, a total unless the only line is
   * the single item, and the refund when there is one.
   */
  @Test public void receiptLinesForTipRefundAndASingleItem() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    // The merchant is built with Gson, not fetched, because show takes the payment and merchant
    // directly.
    User merchant = new Gson().fromJson("{\"id\":\"101\",\"name\":\"Blue Door Coffee\"}",
        User.class);
    // Worked totals: 400 + 350 = 750 cents, plus 64 tax and 150 tip, gives the 964 sent as
    // amount_cents and refunded in full.
    CardCaseReceiptDetailActivity.show(home, payment("[" + item("Latte", 400) + ","
        + item("Scone", 350) + "],\"tax_cents\":64,\"tip_amount_cents\":150,"
        + "\"amount_cents\":964,\"refund\":{\"id\":\"r1\",\"amount_cents\":964,"
        + "\"status\":\"completed\"}"), merchant, false);
    String lines = texts(App.follow(home).findViewById(android.R.id.list));
    // The substring drops whatever the screen shows above the first item line.
    assertEquals(" | Latte | $4.00 | Scone | $3.50 | Tax | $0.64 | Tip | $1.50 | Total | $9.64"
        + " | Refund | -$9.64", lines.substring(lines.indexOf(" | Latte")));

    // One item with no tax or tip, so the item line is the only line and no Total follows.
    CardCaseReceiptDetailActivity.show(home, payment("[" + item("Latte", 400) + "],"
        + "\"amount_cents\":400"), merchant, false);
    lines = texts(App.follow(home).findViewById(android.R.id.list));
    assertEquals(" | Latte | $4.00", lines.substring(lines.indexOf(" | Latte")));
  }

  private static Payment payment(String itemizationsAndAmounts) {
    // The argument is spliced straight after the itemizations key, so it must open with the item
    // array and may add further top-level fields after it.
    return new Gson().fromJson("{\"id\":\"9001\",\"type\":\"tab\","
        + "\"time_completed\":\"2012-06-01T18:30:00Z\",\"itemizations\":"
        + itemizationsAndAmounts + "}", Payment.class);
  }

  private static String item(String name, int cents) {
    // The name goes in unescaped, so it must hold no quote or backslash.
    return "{\"name\":\"" + name + "\",\"quantity\":1,\"price_cents\":" + cents
        + ",\"currency_code\":\"USD\"}";
  }

  /** Opens the detail screen of the first shop in pay home's list. */
  private static Activity openShop(Activity home) throws Exception {
    final ListView merchants = (ListView) home.findViewById(R.id.merchant_list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // More than one row is needed because the click below goes to the child at position 1.
        return merchants.getAdapter().getCount() > 1;
      }
    });
    merchants.getChildAt(1).performClick();
    return App.follow(home);
  }

  /**
   * Produces " | a | b" form, depth-first in child order; an empty TextView still adds its
   * separator.
   */
  static String texts(View view) {
    StringBuilder out = new StringBuilder();
    texts(view, out);
    return out.toString();
  }

  private static void texts(View view, StringBuilder out) {
    // Returning here skips a hidden view's whole subtree, whether it is GONE or INVISIBLE.
    if (view.getVisibility() != View.VISIBLE) return;
    // Buttons and other TextView subclasses count as text too.
    if (view instanceof TextView) out.append(" | ").append(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), out);
      }
    }
  }

  /**
   * Pays {@code times} tabs at the merchant, oldest first, each with one "Latte n" at 300 + n
   * cents: the app's tabs/open and tabs/close calls, and the register's addItem in between.
   */
  static void pay(App app, String merchantId, int times) throws IOException {
    for (int i = 1; i <= times; i++) {
      // tabs/open answers with JSON whose id names the new tab, and the close call below uses that
      // id.
      String tab = new JsonParser().parse(post(app, "tabs/open",
          "merchant_id=" + merchantId + "&auto_tab=false")).getAsJsonObject().get("id").getAsString();
      // For i = 1 this adds Latte 1 at 301 cents; each tab gets one item.
      app.server.addItem(tab, "Latte " + i, 300 + i, 1);
      post(app, "tabs/close?use_tab_amount=true&variable_capture=true", "id=" + tab);
    }
  }

  private static String post(App app, String path, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
    c.setRequestMethod("POST");
    // Signed with the current session id, so pay only works after signIn.
    c.setRequestProperty("Authorization", "Session " + App.get(Authenticator.class).getSessionId());
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    c.setDoOutput(true);
    OutputStream out = c.getOutputStream();
    out.write(form.getBytes("UTF-8"));
    out.close();
    // The \A delimiter makes next() return the whole body as one token; an error status makes
    // getInputStream throw IOException, so a failed call stops the test there.
    return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
  }
}
