package com.squareup.cardcase.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.Authenticator;
import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.queue.QueueService;
import com.squareup.server.User;
import com.squareup.user.Queues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the merchant jobs (directory, map, favourites, detail): reads what the screens
 * show, finds the action bar's own views and menu, and plays the host's part for QueueService,
 * whose starts Robolectric only records. One per test.
 */
final class MerchantScreens {
  private ServiceController<QueueService> queue;

  /** Delivers the app's starts of QueueService, creating it the first time, as a device does. */
  private void runQueue() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if (!intent.getComponent().getClassName().equals(QueueService.class.getName())) continue;
      if (queue == null) queue = Robolectric.buildService(QueueService.class, intent).create();
      queue.get().onStartCommand(intent, 0, 1);
    }
  }

  /**
   * Waits for the app to queue transient tasks (card sync, card changes, card details), then runs
   * them until none are left.
   */
  void runQueuedTasks() throws Exception {
    startQueuedTasks();
    final User user = App.get(Authenticator.class).getUser();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        runQueue();
        return Queues.forUser(user).getTransientTasks().size() == 0;
      }
    });
  }

  /** Waits for the app to queue transient tasks, then starts the queue once. */
  void startQueuedTasks() throws Exception {
    final User user = App.get(Authenticator.class).getUser();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return Queues.forUser(user).getTransientTasks().size() > 0;
      }
    });
    runQueue();
  }

  /** The merchant list of pay home's current screen, once it holds merchants. */
  static ListView merchantList(final Activity home) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        ListView list = shownList(home);
        return list != null && !names(list.getAdapter()).isEmpty() && list.getChildCount() > 0;
      }
    });
    return shownList(home);
  }

  private static ListView shownList(Activity home) {
    Fragment shown = ((FragmentActivity) home).getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container);
    return shown == null || shown.getView() == null
        ? null : (ListView) shown.getView().findViewById(R.id.merchant_list);
  }

  /** The names of the merchants a list adapter holds, in order (gallery and footer rows skipped). */
  static List<String> names(ListAdapter adapter) {
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      if (item instanceof User) names.add(((User) item).getName());
    }
    return names;
  }

  /** The shown row of the named merchant. */
  static View row(ListView list, String name) {
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      TextView text = (TextView) row.findViewById(R.id.merchant_name);
      if (text != null && text.getText().toString().equals(name)) return row;
    }
    throw new AssertionError("no row for " + name);
  }

  /** Picks an entry of pay home's navigation list in the action bar, as a user does. */
  static void navigate(Activity home, int position) {
    int id = home.getResources().getIdentifier("action_bar_spinner", "id", "android");
    ((Spinner) home.findViewById(id)).setSelection(position);
  }

  /** The options menu the action bar shows, to pick items as a user does from bar or overflow. */
  static Menu menu(Activity activity) {
    return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
  }

  /** The first view of the type under root, or null. */
  static <T> T find(View root, Class<T> type) {
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** True when a shown text view under root reads text. */
  static boolean shows(View root, String text) {
    if (root.getVisibility() != View.VISIBLE) return false;
    if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return true;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (shows(group.getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  /** Draws one frame of the activity's window, as a device's display does after each change. */
  static void frame(Activity activity) {
    View decor = activity.getWindow().getDecorView();
    decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
        Bitmap.Config.ARGB_8888)));
  }
}
