/*
 * Drives the merchant directory end to end under Robolectric. Each test signs in through the App
 * rule, finds the merchant list, and acts on it the way a user would: scrolling, searching from
 * the action bar or moving the device. Nearly every check polls with App.await, because the list
 * fills from server replies that arrive off the main thread. Location changes go through moveTo,
 * which advances the main looper's clock before reporting the new position. The private helpers
 * share no state; each takes the activity or list it works on.
 */
package com.squareup.cardcase.ui;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.adapter.MerchantAdapter;
import com.squareup.cardcase.ui.fragment.DirectoryListFragment;
import com.squareup.cardcase.ui.list.MerchantListFooter;
import com.squareup.server.User;
import com.squareup.server.cardcase.DirectoryMerchantsResponse;
import com.squareup.widgets.CuratedMerchantsGallery;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.squareup.cardcase.ui.MerchantScreens.find;
import static com.squareup.cardcase.ui.MerchantScreens.merchantList;
import static com.squareup.cardcase.ui.MerchantScreens.names;
import static com.squareup.cardcase.ui.MerchantScreens.row;
import static com.squareup.cardcase.ui.MerchantScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
  @Rule public final App app = new App();

  @Test public void listsNearbyMerchants() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    final ListView list = merchantList(home);

    // The expected order is exact, so any change in sorting or in the server's merchants fails
    // here.
    assertEquals(Arrays.asList("Blue Door Coffee", "Golden Crust Bakery", "Rolling Dumpling Truck",
        "Paper Lantern Books", "Sunset Bike Works"), names(list.getAdapter()));
    // Within tab range a row offers to check in; farther away it shows the distance.
    assertTrue(shows(row(list, "Blue Door Coffee"), "Check in"));
    assertTrue(shows(row(list, "Golden Crust Bakery"), "0.3 mi"));
    // The curated merchants get a page each in the gallery heading the list.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return find(list, CuratedMerchantsGallery.class).length() == 3;
      }
    });
    // Scrolled to the end, the list loads more until the limit, then the footer offers search.
    scrollToEnd(list);
  }

  @Test public void searchListsOnlyMatches() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    final ListView list = merchantList(home);

    home.findViewById(R.id.search).performClick();
    search(home, "bakery");
    awaitNames(list, "Golden Crust Bakery");
    assertTrue(shows(list, "Golden Crust Bakery"));
  }

  /**
   * The directory is fetched again when the device has moved 100 m from where it was last
   * fetched, but not while searching.
   */
  @Test public void refreshesAfterMovingUnlessSearching() throws Exception {
    final Activity home = app.signIn("pat@example.com", true);
    final ListView list = merchantList(home);
    scrollToEnd(list);
    final MerchantAdapter directory = (MerchantAdapter) list.getAdapter();
    // Waits until at least 200 ms have passed since the last directory update. A later refetch
    // would then show as that figure dropping back below 200.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return directory.getMsSinceLastUpdate() >= 200;
      }
    });

    // This first move stays under the 100 m threshold, and the search begins before the large
    // move, so neither may refetch.
    moveTo(37.76945, -122.4225); // 50 m north
    home.findViewById(R.id.search).performClick();
    search(home, "coffee");
    awaitNames(list, "Blue Door Coffee");
    moveTo(37.7637, -122.4745); // by Sunset Bike Works, 4.6 km west
    search(home, "bike");
    awaitNames(list, "Sunset Bike Works");
    // Still at least 200 ms since the last update: the 4.6 km move happened during the search,
    // caused no refetch, and the adapter kept its first merchant.
    assertTrue(directory.getMsSinceLastUpdate() >= 200);
    assertEquals("Blue Door Coffee", names(directory).get(0));

    // Closing the search must restore the very same directory adapter, not a new one.
    MerchantScreens.menu(home).findItem(R.id.search).collapseActionView();
    assertEquals(directory, list.getAdapter());
    // Measured from where the directory was last fetched, this point is still about 4.6 km away,
    // so the update triggers a refetch and the nearest merchant moves to the top.
    moveTo(37.7640, -122.4745);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return names(list.getAdapter()).get(0).equals("Sunset Bike Works");
      }
    });
    // Distance is now measured from there, so a fix 67 m on fetches nothing.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return directory.getMsSinceLastUpdate() >= 300;
      }
    });
    // Latitude 37.7640 to 37.7646 is 0.0006 degrees, about 67 m, so nothing is fetched. The
    // counter must grow by at least 600 ms across the 700 ms settle, which it can only do if no
    // update reset it.
    long before = directory.getMsSinceLastUpdate();
    moveTo(37.7646, -122.4745);
    App.settle(700);
    assertTrue(directory.getMsSinceLastUpdate() >= before + 600);
  }

  @Test public void emptyResultsShowMessageSheets() throws Exception {
    final Activity home = app.signIn("pat@example.com", true);
    scrollToEnd(merchantList(home));
    DirectoryListFragment directory = (DirectoryListFragment) ((FragmentActivity) home)
        .getSupportFragmentManager().findFragmentById(R.id.fragment_container);

    // The stand-in lists its merchants wherever the device is, so the directory's own callback
    // is handed the empty answer a server gives far from any merchant.
    directory.new DirectoryCall() {
      @Override public void kickOff() {
      }
    }.call(new DirectoryMerchantsResponse(true, Collections.<User>emptyList(), null));
    assertTrue(shows(home.getWindow().getDecorView(), "No Shops Nearby"));

    home.findViewById(R.id.search).performClick();
    search(home, "zebra");
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shows(home.getWindow().getDecorView(), "No Results");
      }
    });
  }

  /** A failed first load keeps offering to try again, also after a pause and a resume. */
  @Test public void offlineFirstLoadOffersToTryAgain() throws Exception {
    // Signs in step by step rather than through signIn, so the server can be stopped between login
    // and home and the first directory load fails.
    app.server.addCustomer("pat@example.com", "password1", "Pat Buyer", true);
    App.locate(37.7690, -122.4225);
    Activity next = App.follow(App.logIn("pat@example.com"));
    app.server.stop();
    final Activity home = App.follow(next);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shows(home.getWindow().getDecorView(), "Try Again");
      }
    });
    // Pausing and resuming must not clear the error. Idling the looper runs whatever the resume
    // posts before the message is checked again.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shows(home.getWindow().getDecorView(), "Try Again"));

    // With the server running again, the retry button must load the full list.
    app.server.start();
    home.findViewById(R.id.message_button).performClick();
    awaitNames(merchantList(home), "Blue Door Coffee", "Golden Crust Bakery",
        "Rolling Dumpling Truck", "Paper Lantern Books", "Sunset Bike Works");
  }

  /** Types the query into the action bar's search field and submits it from the keyboard. */
  private static void search(Activity home, String query) {
    // The query field is looked up by the platform's id name because SearchView's inner text field
    // has no app id; getIdentifier returns 0 when the name is missing.
    SearchView searchView = find(home.getWindow().getDecorView(), SearchView.class);
    TextView field = (TextView) searchView.findViewById(
        home.getResources().getIdentifier("search_src_text", "id", "android"));
    field.setText(query);
    // Submitting through the editor action mirrors the keyboard's search key rather than calling
    // SearchView directly.
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
  }

  /** Scrolls to the footer and waits for it to say that the most merchants asked for are shown. */
  private static void scrollToEnd(final ListView list) throws Exception {
    // Selecting the last row brings the footer into view. The footer text is awaited, so the wait
    // covers every page loaded on the way to the limit.
    list.setSelection(list.getCount() - 1);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        MerchantListFooter footer = find(list, MerchantListFooter.class);
        return footer != null && shows(footer, "Showing the nearest places. Tap to search.");
      }
    });
  }

  /** The next network fix, 20 s (the interval the app asks for) after the one before. */
  private static void moveTo(double latitude, double longitude) {
    // Advancing the looper's clock first lets the app's location timing behave as though the
    // interval passed; the idle afterwards runs what the new location posts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    App.locate(latitude, longitude);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void awaitNames(final ListView list, final String... names) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Exact list equality, so extra, missing or reordered rows keep the wait going.
        return names(list.getAdapter()).equals(Arrays.asList(names));
      }
    });
  }
}
