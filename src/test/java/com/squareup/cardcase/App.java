/*
 * A JUnit rule plus static helpers that drive the app under Robolectric the way a user and the
 * host would. The rule starts the StandInServer before each test and stops it afterwards, holding
 * a file lock across the test. The helpers launch activities, build each newly started activity in
 * turn with follow(), and poll the main looper with await() until a condition holds. Tests chain
 * them: launch() or signIn(), then follow() for each screen change, with await() between steps
 * whose results arrive later.
 */
package com.squareup.cardcase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.Authenticator;
import com.squareup.SquareApplication;

import com.squareup.cardcase.ui.RootActivity;
import com.squareup.cardcase.ui.list.MerchantListItem;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import backend.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stand-in server on the port that assets/server.properties names, and the
 * moves of the host (start the launcher, follow started activities, let background work land).
 */
public class App extends ExternalResource {
  /**
   * Public so that tests can add accounts and read server state through app.server.
   */
  public final StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT);
  private FileLock port;

  @Override protected void before() throws Throwable {
    // Test runs of other checkouts on this machine wait for the port in turn.
    port = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "stand-in.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    // The server starts only after lock() returns, so it never binds while another run still holds
    // the port.
    server.start();
  }

  @Override protected void after() {
    // The server stops before the lock is released, which frees the port for the next waiting run.
    // A failure to close the channel fails the test.
    server.stop();
    try {
      port.channel().close();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** What the app's own injector holds. */
  public static <T> T get(Class<T> type) {
    // Reads the injector of the application that Robolectric built for this test, so tests get the
    // bindings the activities themselves use.
    return ((SquareApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(type);
  }

  /** Turns the host's network location on and puts the device at (latitude, longitude). */
  public static void locate(double latitude, double longitude) {
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(20);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // Both providers are turned on so code that asks for either one finds it enabled. The location
    // is stored as the last known one and also delivered to listeners.
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    shadowOf(manager).simulateLocation(location);
  }

  /** Starts the app as the launcher does. */
  public static Activity launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), RootActivity.class);
    // setup() runs create, start, postCreate, resume and visible, so the activity is fully shown
    // when it is returned.
    return Robolectric.buildActivity(RootActivity.class, intent).setup().get();
  }

  /**
   * Creates the activity that from started last, as the host would: one that finishes in onCreate
   * (a trampoline) is not started or resumed.
   */
  public static Activity follow(Activity from) throws Exception {
    // Looks first at intents the activity started, then at intents started through the application
    // context. Each get consumes the intent, so a second follow() moves on to the next start.
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (intent == null) throw new AssertionError("nothing started from " + from);
    // The class is loaded from the intent's component name, so the intent must name an explicit
    // class.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    controller.create();
    // A finishing activity gets only onCreate, matching the host. A later follow() on it picks up
    // whatever its onCreate started.
    if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
    return controller.get();
  }

  /** Lets the main looper run until the condition holds (background work posts back to it). */
  public static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms for up to 10 seconds. The looper is idled before each check so that
    // callbacks posted from other threads run first.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Waits for a delete that the app hands to its file thread. */
  public static void awaitDeleted(final File file) throws Exception {
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return !file.exists();
      }
    });
  }

  /** Lets queued background work land for a while. */
  public static void settle(long millis) throws Exception {
    // Unlike await(), this always spends the full time, idling the looper every 20 ms. With millis
    // 0 it returns at once.
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /**
   * Signs in through the app as a user does: the launcher, the landing screen's "sign in", the
   * login form. The account is made on the stand-in first, able to open tabs when ready is set.
   * Returns the screen the app reaches: pay home when ready, else the enable-tabs flow.
   */
  public Activity signIn(String email, boolean ready) throws Exception {
    // The account must exist on the server before the login form is sent.
    server.addCustomer(email, "password1", "Pat Buyer", ready);
    // The location is in place before launch, so the first activity already finds it.
    locate(37.7690, -122.4225);
    // With ready set, the screen reached after login starts one more, and that start is followed
    // as well.
    Activity next = follow(logIn(email));
    return ready ? follow(next) : next;
  }

  /**
   * Logs in with an account already on the stand-in (password "password1") through the landing
   * and login screens; returns the login screen once the app holds the session.
   */
  public static Activity logIn(String email) throws Exception {
    // launch() returns the root activity, whose start of the landing screen follow() builds.
    Activity landing = follow(launch());
    landing.findViewById(R.id.sign_in_button).performClick();
    Activity login = follow(landing);
    ((TextView) login.findViewById(R.id.email_field)).setText(email);
    ((TextView) login.findViewById(R.id.password_field)).setText("password1");
    // The login's result comes back later, so the session is polled for rather than checked right
    // after the click.
    login.findViewById(R.id.sign_in_button).performClick();
    final Authenticator authenticator = get(Authenticator.class);
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return authenticator.isLoggedIn();
      }
    });
    return login;
  }

  /** The texts of the dialog showing last, one line each; empty when none is showing. */
  public static String dialogText() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    StringBuilder text = new StringBuilder();
    // Only a dialog that is showing counts; a dismissed latest dialog yields empty text.
    if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
    return text.toString();
  }

  /** Appends the texts of view and of the views inside it, one line each. */
  public static void collect(View view, StringBuilder text) {
    // Buttons are TextViews too, so their labels appear among the lines.
    if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }

  /** Taps the first merchant row of a list screen once the list shows one. */
  public static void tapFirstMerchant(final Activity home) throws Exception {
    // Rows appear only once the list loads, so the search repeats until a row exists. The tap then
    // finds the row again from the decor view.
    await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return firstRow(home.getWindow().getDecorView()) != null;
      }
    });
    firstRow(home.getWindow().getDecorView()).performClick();
  }

  /**
   * Searches depth first in child order and returns the first MerchantListItem found, or null when
   * the tree holds none.
   */
  private static MerchantListItem firstRow(View view) {
    if (view instanceof MerchantListItem) return (MerchantListItem) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        MerchantListItem row = firstRow(group.getChildAt(i));
        if (row != null) return row;
      }
    }
    return null;
  }
}
