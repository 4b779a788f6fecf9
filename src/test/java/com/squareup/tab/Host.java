/*
 * Lets a Robolectric test act as both the user and the device for the app's tab services and
 * screens. The app's startService and bindService calls queue up in the shadow application, and
 * deliverStarts drains that queue. A bare intent for one of the two tab services only creates that
 * service; every other intent goes through start. All service access goes through controller,
 * which keeps one created ServiceController per class in running and registers that service's
 * binder for later binds, so lookups, starts and binds all reach the same instance. The screen
 * helpers wait with App.await for a list to fill or a screen to be started, then hand it to
 * App.follow.
 */
package com.squareup.tab;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.squareup.cardcase.App;
import com.squareup.cardcase.R;
import com.squareup.cardcase.ui.RootActivity;
import com.squareup.ErrorLoggingCallback;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the tab jobs. It plays the host's part for the app's services: Robolectric
 * records startService and bindService calls and hands bound clients a null binder; a device
 * creates the service, delivers each start to it and hands bound clients the service's binder.
 * Each service made here lives for the rest of the test. It also walks the screens the tab jobs
 * share (a merchant row, a notification tap).
 */
public final class Host {
  private final Application application = RuntimeEnvironment.getApplication();
  /**
   * Keyed by service class, one controller per class, created on first use and never destroyed, so
   * a service keeps its state across every lookup, start and bind in the test.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running =
      new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
  /**
   * Pre-incremented in start, so the first delivered start gets id 1 and each later one the next
   * number.
   */
  private int startId;

  /**
   * Signs in with a payment card and opens the app again from the launcher, now that the tab
   * services its screens bind to are running: returns pay home.
   */
  public Activity signIn(App app, String email) throws Exception {
    app.signIn(email, true);
    // Both tab services are created before the launch so that their binders are registered, and
    // the screens' binds on launch get them rather than a null binder.
    service(TabMonitorService.class);
    service(OpenTabSyncService.class);
    // Runs whatever the sign-in asked of the services before the first screen exists.
    deliverStarts();
    return App.follow(App.launch());
  }

  /** Checks in at the merchant from its screen and waits for the tab to be monitored. */
  public Activity checkIn(Activity home, final String merchantId) throws Exception {
    Activity detail = tapMerchant(home, merchantId);
    detail.findViewById(R.id.check_in).performClick();
    // The check-in's service work is only queued, so each poll delivers pending starts before
    // asking TabMonitors for an open tab at this merchant, and the wait ends once one exists.
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        deliverStarts();
        return App.get(TabMonitors.class).getOpenTabForMerchant(merchantId) != null;
      }
    });
    // Returns the merchant screen so callers can press its cancel button next.
    return detail;
  }

  /** Waits for the tab service's ongoing notification to read this title. */
  public Notification awaitOngoing(final String title) throws Exception {
    // Looked up once outside the poll; service never makes a second instance, so each poll reads
    // the shadow of the instance the app posts through.
    final TabMonitorService service = service(TabMonitorService.class);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        deliverStarts();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification must still be in the foreground, not merely posted once, and the title
        // must match, because the same id carries each new state, e.g. Tab Open, then Tab Running.
        return n != null && !shadowOf(service).isForegroundStopped() && title.equals(title(n));
      }
    });
    // The ongoing notification always uses this id; the one-shot ones checked in
    // TabNotificationsTest use tabservice_oneshot_notification.
    assertEquals(R.id.tabservice_foreground_notification,
        shadowOf(service).getLastForegroundNotificationId());
    return shadowOf(service).getLastForegroundNotification();
  }

  /** Touches the notification: the host starts what its content intent holds. */
  public static Activity tap(Notification notification) throws Exception {
    // The assert pins the content intent to RootActivity, which is then built with that intent;
    // follow returns whatever screen it leads to.
    Intent intent = saved(notification.contentIntent);
    assertEquals(RootActivity.class.getName(), intent.getComponent().getClassName());
    return App.follow(Robolectric.buildActivity(RootActivity.class, intent).setup().get());
  }

  public static String title(Notification n) {
    // String.valueOf turns a missing title into the text null instead of throwing, so a comparison
    // against it simply fails.
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  public static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** The running service of this type, created as BIND_AUTO_CREATE or a start would. */
  public <T extends Service> T service(Class<T> type) {
    // The intent only matters if the service is not running yet: the service is created with it
    // and no start is delivered; type.cast narrows the shared controller's instance.
    return type.cast(controller(type, new Intent(application, type)).get());
  }

  /**
   * Delivers what the app has asked of its services so far. Robolectric lists binds among the
   * starts: a bare intent to a service the screens bind to (the tab services) is a bind, which
   * only creates the service.
   */
  public void deliverStarts() {
    Intent intent;
    // Runs until the queue is empty, and a start delivered here that queues more is picked up by
    // the same loop.
    while ((intent = shadowOf(application).getNextStartedService()) != null) {
      Class<? extends Service> type = type(intent);
      // Only these two services are bound to by screens, so only their intents can be binds.
      boolean bound = type == TabMonitorService.class || type == OpenTabSyncService.class;
      // An action or extras means a command, which reaches onStartCommand even for a bound
      // service; a bare intent for TabMonitorService only makes sure the service exists.
      if (bound && intent.getAction() == null && intent.getExtras() == null) {
        controller(type, intent);
      } else {
        start(intent);
      }
    }
  }

  /** Starts the service an explicit or implicit intent names, as a start or a fired alarm does. */
  public Service start(Intent intent) {
    // The intent is copied so that resolving a component never alters the caller's intent, such as
    // a pending intent's saved one.
    Intent explicit = new Intent(intent);
    if (explicit.getComponent() == null) {
      // Implicit intents resolve through the package manager; if no service matches, info is null
      // and the next line throws.
      ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
      explicit.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
    ServiceController<? extends Service> controller = controller(type(explicit), explicit);
    // Called directly on the live instance, so a service that is already running still receives
    // the start; flags are always 0.
    controller.get().onStartCommand(explicit, 0, ++startId);
    return controller.get();
  }

  /** The intent a pending intent (alarm, notification tap or clear) carries. */
  public static Intent saved(PendingIntent pendingIntent) {
    return shadowOf(pendingIntent).getSavedIntent();
  }

  /** Lets the main looper's clock run on, as time passes on a device. */
  public static void pass(Duration duration) {
    // Advances the paused main looper's clock by the duration and runs each posted task that falls
    // due, which is how tests let the ten-second or one-minute polls happen.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** Waits for the screen started from this one (after background work), and creates it. */
  public static Activity awaitStarted(final Activity from) throws Exception {
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Only peeks, so the started intent stays queued for App.follow.
        return shadowOf(from).peekNextStartedActivity() != null;
      }
    });
    return App.follow(from);
  }

  /** Taps the merchant's row on pay home's merchant list and returns the screen started. */
  public static Activity tapMerchant(Activity list, String merchantId) throws Exception {
    // A null button id means the click goes to the whole row.
    return App.follow(rowOf(list, merchantId, null));
  }

  /** Taps one of the buttons of the merchant's row and returns the screen started. */
  public static Activity tapRowButton(Activity list, String merchantId, int buttonId)
      throws Exception {
    return App.follow(rowOf(list, merchantId, buttonId));
  }

  /** The tab as the server reports it now, fetched with the app's own client. */
  public static Tab fetch(String tabId) throws Exception {
    // Array holder so the anonymous callback can write the tab back; it is set only when call
    // receives one, and the wait polls until then.
    final Tab[] result = new Tab[1];
    App.get(TabService.class).tabStatus(tabId, new ErrorLoggingCallback<Tab>("test") {
      @Override public void call(Tab tab) {
        result[0] = tab;
      }
    });
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return result[0] != null;
      }
    });
    return result[0];
  }

  /** The texts of every row a list's adapter makes, one line each. */
  public static String texts(ListView list) {
    StringBuilder texts = new StringBuilder();
    ListAdapter adapter = list.getAdapter();
    // A null convertView makes the adapter build every row fresh, including rows that would be off
    // screen, so the texts cover the whole list.
    for (int i = 0; i < adapter.getCount(); i++) App.collect(adapter.getView(i, null, list), texts);
    return texts.toString();
  }

  private static Activity rowOf(Activity activity, final String merchantId, Integer buttonId)
      throws Exception {
    final ListView listView = (ListView) activity.findViewById(R.id.merchant_list);
    // -1 means not found yet; if several rows match, the loop keeps the last one.
    final int[] position = {-1};
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        ListAdapter adapter = listView.getAdapter();
        // Before the list is loaded the adapter may be null, which counts as not found and keeps
        // the wait going.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
          Object item = adapter.getItem(i);
          // Rows are matched by the User id of their item; items of other types are passed over.
          if (item instanceof User && ((User) item).getId().equals(merchantId)) position[0] = i;
        }
        return position[0] >= 0;
      }
    });
    // The row is built fresh from the adapter, not taken from the screen, and that copy is
    // clicked.
    View row = listView.getAdapter().getView(position[0], null, listView);
    View tapped = buttonId == null ? row : row.findViewById(buttonId);
    // Fails the test instead of clicking a disabled view.
    assertTrue("a user taps only an enabled button", tapped.isEnabled());
    tapped.performClick();
    // Returns the list's activity, which callers hand to App.follow to get the screen the click
    // started.
    return activity;
  }

  private static Class<? extends Service> type(Intent intent) {
    try {
      // The component must already be set; start resolves implicit intents before calling this,
      // and one without a component throws a NullPointerException here.
      return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      // A service class missing from the classpath fails the test as an assertion.
      throw new AssertionError(e);
    }
  }

  private ServiceController<? extends Service> controller(Class<? extends Service> type,
      Intent intent) {
    // Only the first call for a type uses its intent to create the service; later calls ignore the
    // intent and return the same controller.
    ServiceController<? extends Service> controller = running.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type, intent).create();
      running.put(type, controller);
      // onBind runs once, at creation, and its binder is registered for explicit binds to this
      // class, so the app's later bindService calls get this binder.
      shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
          new ComponentName(application, type), controller.get().onBind(intent));
    }
    return controller;
  }
}
