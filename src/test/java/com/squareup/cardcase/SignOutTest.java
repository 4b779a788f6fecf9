/*
 * Drives leaving a session from end to end. After signing in and checking in at a merchant, so
 * that a tab and a notification exist, the first test signs out through the account screen's menu.
 * It checks that the app lands on the landing screen, deletes the session file, clears the stored
 * user and the notifications, and that the server closed the tab. The second test expires sessions
 * on the server and checks that a refresh sends the app back to landing too. The helpers run the
 * tab service by hand and find views by walking the view tree.
 */
package com.squareup.cardcase;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.inject.Key;
import com.squareup.Authenticator;
import com.squareup.Data;
import com.squareup.SquareApplication;
import com.squareup.cardcase.ui.CardCaseLandingActivity;
import com.squareup.cardcase.ui.account.PayerAccountActivity;
import com.squareup.server.User;
import com.squareup.tab.TabMonitorService;
import com.squareup.user.Users;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leaving a session: the account screen's sign out, and a session the server has forgotten. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
  @Rule public final App app = new App();

  @Test public void signOutReturnsToLanding() throws Exception {
    Activity home = app.signIn("pat@example.com", true);
    final NotificationManager notifications = (NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // Checking in first gives sign out an open tab and a notification to clear, which the later
    // asserts rely on.
    String merchantId = checkIn(home, notifications);
    Activity account = openAccount(home);
    // Captured while still signed in, so the user's id can be checked after sign out.
    final User user = App.get(Authenticator.class).getUser();
    File sessionFile = new File(dataDirectory(), "session.json");
    // Shows the file existed, so the later wait for its deletion proves something.
    assertTrue(sessionFile.exists());

    // Sign out from the overflow menu, then confirm.
    ActionMenuView actions = find(account.getWindow().getDecorView(), ActionMenuView.class);
    // performIdentifierAction returns true only when an item with that id handled the action.
    assertTrue(actions.getMenu().performIdentifierAction(R.id.sign_out, 0));
    shadowOf(Looper.getMainLooper()).idle();
    Dialog confirm = ShadowDialog.getLatestDialog();
    // button1 is the dialog's positive button, which confirms sign out.
    confirm.findViewById(android.R.id.button1).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // Three screens start in turn after the confirmation, and each follow() builds the next one
    // from the previous one's start.
    Activity landing = App.follow(App.follow(App.follow(account)));
    assertTrue(landing.toString(), landing instanceof CardCaseLandingActivity);
    assertFalse(App.get(Authenticator.class).isLoggedIn());
    App.awaitDeleted(sessionFile);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // A null result means the stored user for that id is gone. The removal lands later, so it
        // is polled for.
        return Users.persistent(user.getId()).getSynchronous() == null;
      }
    });
    assertEquals(0, shadowOf(notifications).size());
    // The server ends the session the app names in its logout call, and with it the open tab.
    assertNull(app.server.openTabId("pat@example.com", merchantId));

    // Launching again must still show landing, so no session survived sign out.
    landing = App.follow(App.launch());
    assertTrue(landing.toString(), landing instanceof CardCaseLandingActivity);
  }

  @Test public void expiredSessionReturnsToLanding() throws Exception {
    final Activity home = app.signIn("pat@example.com", true);
    // Ends every session the server knows, so the app's next call with its session is refused.
    app.server.expireSessions();
    // refresh() makes the app call the server with the session that just expired.
    App.get(Authenticator.class).refresh(home);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // peek leaves the intent in place for follow() to consume.
        return shadowOf(home).peekNextStartedActivity() != null;
      }
    });
    // Three starts in a row lead from home to landing, as after sign out.
    Activity landing = App.follow(App.follow(App.follow(home)));
    assertTrue(landing.toString(), landing instanceof CardCaseLandingActivity);
    assertFalse(App.get(Authenticator.class).isLoggedIn());
    App.awaitDeleted(new File(dataDirectory(), "session.json"));
  }

  /**
   * Taps the check-in button of the first merchant on pay home's list and runs the tab service
   * the app starts, as the host would; returns the merchant's id.
   */
  private String checkIn(Activity home, final NotificationManager notifications) throws Exception {
    final ListView list = (ListView) home.findViewById(R.id.merchant_list);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
      }
    });
    // Skips adapter items that are not User objects until it finds the first merchant. The loop
    // expects at least one User to be present.
    int first = 0;
    while (!(list.getAdapter().getItem(first) instanceof User)) first++;
    final String merchantId = ((User) list.getAdapter().getItem(first)).getId();
    // The row view is built from the adapter directly, so the click works without the list laying
    // out its children.
    list.getAdapter().getView(first, null, list).findViewById(R.id.checkin_button).performClick();
    // Builds whatever the check-in tap started, as the host would.
    App.follow(home);
    final TabMonitorService service =
        Robolectric.buildService(TabMonitorService.class).create().get();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Each poll consumes one started-service intent, and only intents for TabMonitorService
        // are delivered.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start != null
            && start.getComponent().getClassName().equals(TabMonitorService.class.getName())) {
          service.onStartCommand(start, 0, 1);
        }
        // Done when the server has an open tab for this buyer at the merchant and at least one
        // notification is posted.
        return app.server.openTabId("pat@example.com", merchantId) != null
            && shadowOf(notifications).size() > 0;
      }
    });
    return merchantId;
  }

  /** Picks the account screen from pay home's navigation list. */
  private static Activity openAccount(Activity home) throws Exception {
    ((SherlockFragmentActivity) home).getSupportActionBar().setSelectedNavigationItem(3);
    Activity account = App.follow(home);
    assertTrue(account.toString(), account instanceof PayerAccountActivity);
    // The host's spinner reports the pick twice (itself, then as a device does): drop the repeat.
    assertEquals(account.getIntent().getComponent(),
        shadowOf(home).getNextStartedActivity().getComponent());
    return account;
  }

  private static File dataDirectory() {
    return ((SquareApplication) RuntimeEnvironment.getApplication()).getInjector()
        .getInstance(Key.get(File.class, Data.class));
  }

  /**
   * Searches depth first and returns the first view of the type, or null. It is used to reach the
   * menu view that holds sign out.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
