/*
 * Checks that account notifications from the server show as dialogs, one at a time, and are then
 * counted as delivered. A listener counts Authenticator refreshes, so the test can wait for the
 * refresh after sign-in and then the one pay home makes on launch. A Notifier built for the user
 * and the app's version code is given to a NotificationViewer on pay home. Each dialog is
 * dismissed with its neutral button, and afterwards the notifier has nothing more to display.
 */
package com.squareup.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.google.inject.Key;
import com.squareup.Authenticator;
import com.squareup.SquareApplication;
import com.squareup.VersionCode;
import com.squareup.cardcase.App;
import com.squareup.notification.NotificationViewer;
import com.squareup.persistent.AsyncCallback;
import com.squareup.server.User;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.Notification;
import com.squareup.ui.SquareActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
  private static final String EMAIL = "pat@example.com";

  @Rule public final App app = new App();

  @Test public void accountNotificationsShowAsDialogsOnce() throws Exception {
    // Counter kept in an array so the listener can increase it; only refreshes are counted.
    final int[] refreshes = {0};
    App.get(Authenticator.class).addListener(new Authenticator.Listener() {
      @Override public void afterLogin(User user) {
      }

      @Override public void afterLogout() {
      }

      @Override public void afterRefresh(User user) {
        refreshes[0]++;
      }
    });
    app.signIn(EMAIL, true);
    // Waits for the sign-in's own refresh, so the second count below is pay home's.
    awaitRefreshes(refreshes, 1);
    // Added after that refresh, so pay home's refresh is the one that brings them.
    app.server.addNotification(EMAIL, "n-1", "New shops nearby", "Three shops joined this week.");
    app.server.addNotification(EMAIL, "n-2", "Tabs", "Open a tab by name at any shop.");
    // Back in the app, pay home refreshes the account and the notifications are kept.
    SquareActivity home = (SquareActivity) App.follow(App.launch());
    // The count reaching 2 shows pay home refreshed the account.
    awaitRefreshes(refreshes, 2);

    User user = App.get(Authenticator.class).getUser();
    // The version code bound in the app's injector under VersionCode.
    int versionCode = ((SquareApplication) RuntimeEnvironment.getApplication()).getInjector()
        .getInstance(Key.get(Integer.class, VersionCode.class));
    final Notifier notifier = Notifier.forUser(user, versionCode);
    NotificationViewer viewer =
        new NotificationViewer(home, App.get(AccountService.class), notifier);
    // Starts the lookup; the dialogs show one after another as each is dismissed.
    viewer.lookForNotifications();
    AlertDialog first = awaitDialog("New shops nearby", "Three shops joined this week.");
    // Dismissing the first dialog brings up the second.
    first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    AlertDialog second = awaitDialog("Tabs", "Open a tab by name at any shop.");
    second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Notifications built with only their ids are enough for isDelivered.
        return notifier.isDelivered(new Notification("n-1", null, null, null, false))
            && notifier.isDelivered(new Notification("n-2", null, null, null, false));
      }
    });

    // Delivered ones are not shown again.
    final List<List<Notification>> toShow = new ArrayList<List<Notification>>();
    // Asks again, as a later look for notifications would.
    notifier.getNotificationsForDisplay(new AsyncCallback<List<Notification>>() {
      @Override public void onSuccess(List<Notification> notifications) {
        toShow.add(notifications);
      }

      @Override public void onError(Throwable e) {
        // An error fails the test from inside the callback.
        throw new AssertionError(e);
      }
    });
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return !toShow.isEmpty();
      }
    });
    // One answer came, and it holds nothing.
    assertTrue(toShow.get(0).isEmpty());
  }

  private static void awaitRefreshes(final int[] refreshes, final int count) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Uses >= so that an extra refresh never keeps the wait going.
        return refreshes[0] >= count;
      }
    });
  }

  private static AlertDialog awaitDialog(final String title, String message) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matched by title, because until the next dialog shows, the latest one may still be the
        // earlier dialog.
        return dialog != null && dialog.isShowing()
            && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
      }
    });
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    TextView text = (TextView) dialog.findViewById(android.R.id.message);
    // The message is checked only once the title matches.
    assertEquals(message, text.getText().toString());
    return dialog;
  }
}
