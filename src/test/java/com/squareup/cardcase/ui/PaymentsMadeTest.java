/*
 * Tests the purchases screen reached from the account screen, and the paging rule of
 * PaymentsResponse. The first test makes sixteen payments, fifteen at one merchant and one at
 * another. It checks that the list first shows fifteen purchases plus a load-more row, that
 * scrolling to the end brings in the oldest purchase, and that the top row opens its receipt. The
 * second test checks the empty state, and the third parses hand-built JSON pages against a
 * requested count of fifteen.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.Gson;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.account.PayerAccountTest;
import com.squareup.history.PaymentHistoryItem;
import com.squareup.server.payment.PaymentsResponse;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // receipt rows fit their placeholder text by measuring it
public class PaymentsMadeTest {
  @Rule public final App app = new App();

  @Test public void purchasesAtEveryShopPageByFifteen() throws Exception {
    // The payments are made after the account screen is up but before purchases is opened, so the
    // purchases list loads all sixteen.
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    // Fifteen payments at merchant 101 and one at 102 make sixteen, one more than a page.
    VisitHistoryTest.pay(app, "101", 15);
    VisitHistoryTest.pay(app, "102", 1);
    account.findViewById(R.id.user_account_purchases).performClick();
    Activity purchases = App.follow(account);
    assertTrue(purchases instanceof PaymentsMadeActivity);

    final ListView list = (ListView) purchases.findViewById(R.id.history_list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Waits for both adapter data and laid-out rows, because getChildAt(0) is read next.
        return list.getAdapter().getCount() > 0 && list.getChildCount() > 0;
      }
    });
    assertEquals(16, list.getAdapter().getCount()); // 15 purchases and "load more"
    // The newest purchase comes first: the single payment at the second merchant, made last, heads
    // the list.
    assertEquals("Golden Crust Bakery",
        ((TextView) list.getChildAt(0).findViewById(R.id.payment_note)).getText().toString());
    // Scrolling to position 15, the load-more row, should bring in the next page. The wait ends
    // when the adapter reports id 15 for that position.
    list.setSelection(15);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return list.getAdapter().getItemId(15) == 15;
      }
    });
    // Still sixteen rows: the second page held only the one remaining payment and no more, so the
    // sixteenth payment takes the place of the load-more row.
    assertEquals(16, list.getAdapter().getCount());
    PaymentHistoryItem oldest = (PaymentHistoryItem) list.getAdapter().getItem(15);
    assertEquals("Blue Door Coffee", oldest.getPayment().getMerchant().getName());
    assertEquals("Latte 1", oldest.getPayment().getItemizations().get(0).getName());

    list.setSelection(0);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Back at the top, the click waits until position 0 is the first visible row, so
        // getChildAt(0) is that row and not a lower one.
        return list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0;
      }
    });
    list.performItemClick(list.getChildAt(0), 0, 0);
    SherlockFragmentActivity receipt = (SherlockFragmentActivity) App.follow(purchases);
    assertEquals("Golden Crust Bakery", receipt.getSupportActionBar().getTitle().toString());
    String lines = VisitHistoryTest.texts(receipt.findViewById(android.R.id.list));
    // Only the tail of the receipt is compared: the item, its price, the tax and the total, where
    // $3.01 plus $0.26 tax gives $3.27.
    assertTrue(lines, lines.endsWith(" | Latte 1 | $3.01 | Tax | $0.26 | Total | $3.27"));
  }

  @Test public void noPurchasesYet() throws Exception {
    Activity account = PayerAccountTest.openAccount(app.signIn("pat@example.com", true));
    account.findViewById(R.id.user_account_purchases).performClick();
    final Activity purchases = App.follow(account);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Polls until the title shows the empty state, then checks the body message once.
        return ((TextView) purchases.findViewById(R.id.message_title)).getText().toString()
            .equals("No Purchases Yet");
      }
    });
    assertEquals("You haven't made any purchases yet.",
        ((TextView) purchases.findViewById(R.id.message)).getText().toString());
  }

  /** A page asks for one more than it shows; the extra one only tells that there are more. */
  @Test public void pagingTakesFifteenAndTheSixteenthSaysThereAreMore() {
    // Sixteen entities against a requested fifteen: fifteen are kept, hasMore is true, and the
    // last id is p15, that of the fifteenth kept entity.
    PaymentsResponse sixteen = page(16);
    assertEquals(15, sixteen.getPayments().length);
    assertTrue(sixteen.hasMore());
    assertEquals("p15", sixteen.getLastPaymentId());

    // Exactly the requested fifteen is not enough for hasMore.
    PaymentsResponse fifteen = page(15);
    assertEquals(15, fifteen.getPayments().length);
    assertFalse(fifteen.hasMore());

    // A short page has no more, and it gives no last id either.
    PaymentsResponse three = page(3);
    assertEquals(3, three.getPayments().length);
    assertFalse(three.hasMore());
    assertNull(three.getLastPaymentId());
  }

  private static PaymentsResponse page(int entities) {
    // Builds a body with success true and one id per entity, ids p1 to pN; page(2) gives the
    // entities [{"id":"p1"},{"id":"p2"}].
    StringBuilder json = new StringBuilder("{\"success\":true,\"entities\":[");
    for (int i = 1; i <= entities; i++) {
      // Every entry except the first is preceded by a comma.
      json.append(i > 1 ? "," : "").append("{\"id\":\"p").append(i).append("\"}");
    }
    PaymentsResponse response =
        new Gson().fromJson(json.append("]}").toString(), PaymentsResponse.class);
    // The requested count is not part of the JSON, so it is set after parsing; the paging getters
    // judge the page against it.
    response.setRequestedCount(15);
    return response;
  }
}
