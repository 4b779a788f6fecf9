/*
 * Checks what the app sends to the server log: a merchant view entry with the user id header, a
 * crash report sent before the crash handler hands off, and a cap of sixty entries an hour. The
 * tests read the server's received entries by polling awaitEntries, since entries are sent off the
 * main thread.
 */
package com.squareup.log;

import android.app.Activity;

import com.squareup.Authenticator;
import com.squareup.SquareApplication;
import com.squareup.cardcase.App;
import com.squareup.cardcase.ui.MerchantThemedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerLogTest {
  @Rule public final App app = new App();

  /**
   * Opening a merchant logs one merchant/view entry whose body is the merchant id as a JSON
   * string, sent with the user's id in x-user-id.
   */
  @Test public void merchantViewsAndCrashesReachLogCreate() throws Exception {
    final Activity home = app.signIn("pat@example.com", true);
    String userId = App.get(Authenticator.class).getUser().getId();
    App.tapFirstMerchant(home);
    String merchantId = MerchantThemedActivity.getMerchant(App.follow(home).getIntent()).getId();
    StandInServer.LogEntry view = awaitEntries("merchant/view", 1).get(0);
    assertEquals("\"" + merchantId + "\"", view.body);
    assertEquals(userId, view.headers.get("x-user-id"));

    // A device gives every process a default handler, which the app wraps as it starts; the
    // host has none, so one is set up here as the device would.
    // The report must be on the server by then, as the device's handler ends the process.
    final Throwable[] passedOn = {null};
    final List<StandInServer.LogEntry> atHandOff = new ArrayList<StandInServer.LogEntry>();
    // Records the throwable and copies the server's entries at the moment the app passes the crash
    // on, so the report must already be there.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread thread, Throwable throwable) {
        passedOn[0] = throwable;
        atHandOff.addAll(app.server.logEntries());
      }
    });
    try {
      // Makes the app register its handler now, wrapping the one just set.
      ReflectionHelpers.callInstanceMethod(SquareApplication.class,
          RuntimeEnvironment.getApplication(), "registerUncaughtExceptionHandler");
      final IllegalStateException crash = new IllegalStateException("Tab lost its merchant");
      Thread thread = new Thread(new Runnable() {
        @Override public void run() {
          throw crash;
        }
      });
      thread.start();
      // The uncaught handler runs on the dying thread before it ends, so after join the hand-off
      // has happened.
      thread.join();
      assertSame(crash, passedOn[0]);
    } finally {
      // Clears the default handler so it does not stay set after this test.
      Thread.setDefaultUncaughtExceptionHandler(null);
    }
    StandInServer.LogEntry report = null;
    // Takes the last error entry in the snapshot that names the crash message.
    for (StandInServer.LogEntry entry : atHandOff) {
      if ("error".equals(entry.category) && entry.body.contains("Tab lost its merchant")) {
        report = entry;
      }
    }
    assertTrue(report.body, report.body.contains("<class>java.lang.IllegalStateException</class>"));
    assertEquals("application/xml; charset=UTF-8", report.contentType);
  }

  @Test public void atMostSixtyEntriesAnHour() throws Exception {
    ServerLog log = App.get(ServerLog.class);
    HourLimiter limiter = (HourLimiter) App.get(ServerLog.Limiter.class);
    int sent = 0;
    while (sent <= 60 && log.log(new GsonEntry("m" + sent, "merchant/view"))) sent++;
    assertEquals(60, sent);
    assertFalse(log.log(new GsonEntry("dropped", "merchant/view")));
    awaitEntries("merchant/view", 60);

    // An hour after the oldest entry, one more may go (its stamp is moved back an hour, as the
    // host's clock can't be moved on).
    limiter.times[0] -= HourLimiter.MS_IN_HOUR;
    assertTrue(log.log(new GsonEntry("later", "merchant/view")));
    assertFalse(log.log(new GsonEntry("dropped", "merchant/view")));
    assertEquals(61, awaitEntries("merchant/view", 61).size());
  }

  /**
   * Rebuilds the list of entries in the category on each poll until there are at least count, then
   * returns them all.
   */
  private List<StandInServer.LogEntry> awaitEntries(final String category, final int count)
      throws Exception {
    final List<StandInServer.LogEntry> found = new ArrayList<StandInServer.LogEntry>();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        found.clear();
        for (StandInServer.LogEntry entry : app.server.logEntries()) {
          if (category.equals(entry.category)) found.add(entry);
        }
        return found.size() >= count;
      }
    });
    return found;
  }
}
