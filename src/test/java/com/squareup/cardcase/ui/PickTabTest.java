/*
 * Checks the chooser shown when two tabs are open. The test's Host signs in and checks in at two
 * merchants, with a location change between them, then taps the ongoing item that reads two tabs
 * open. The chooser's list must show both merchants with an open tab. Picking the second
 * merchant's tab must open its merchant detail in cancel mode, and the chooser must finish.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.widget.ListView;

import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.tab.Host;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Picking one of several open tabs. */
@RunWith(RobolectricTestRunner.class)
public class PickTabTest {
  @Rule public final App app = new App();
  /**
   * One Host instance carries the whole test: the sign-in, both check-ins and the wait for the
   * ongoing item.
   */
  private final Host host = new Host();

  @Test public void listsTheOpenTabsAndOpensThePickedOne() throws Exception {
    Activity home = host.signIn(app, "pat@example.com");
    host.checkIn(home, "101");
    App.locate(37.7648, -122.4219); // at the bakery
    host.checkIn(home, "102");
    Activity pick = Host.tap(host.awaitOngoing("2 tabs open"));

    final ListView list = (ListView) pick.findViewById(R.id.pick_tab_list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Waits until the adapter exists and holds both tabs.
        return list.getAdapter() != null && list.getAdapter().getCount() == 2;
      }
    });
    String rows = Host.texts(list);
    assertTrue(rows, rows.contains("Blue Door Coffee\nTab Open\n"));
    assertTrue(rows, rows.contains("Golden Crust Bakery\nTab Open\n"));

    // The order of the two tabs is not assumed: position 0 is used when it belongs to merchant
    // 102, otherwise position 1.
    int bakery = ((Tab) list.getItemAtPosition(0)).getMerchant().getId().equals("102") ? 0 : 1;
    // A fresh row view built by the adapter is passed in, so the click does not depend on the list
    // having laid out its children.
    list.performItemClick(list.getAdapter().getView(bakery, null, list), bakery, bakery);
    Activity picked = App.follow(pick);
    assertTrue(picked instanceof MerchantDetailActivity);
    User merchant =
        (User) picked.getIntent().getSerializableExtra("com.squareup.cardcase.ui.MERCHANT");
    assertEquals("Golden Crust Bakery", merchant.getName());
    assertEquals(MerchantDetailActivity.ShowStyle.CANCEL_MODE,
        picked.getIntent().getSerializableExtra(MerchantDetailActivity.EXTRA_SHOW_STYLE));
    assertTrue(pick.isFinishing());
  }
}
