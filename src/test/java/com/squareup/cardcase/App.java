package com.squareup.cardcase;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.cardcase.ui.RootActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import backend.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stand-in server on the port that assets/server.properties names, and the
 * moves of the host (start the launcher, follow started activities, let background work land).
 */
public class App extends ExternalResource {
  public final StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT);

  @Override protected void before() throws Throwable {
    server.start();
  }

  @Override protected void after() {
    server.stop();
  }

  /** Starts the app as the launcher does. */
  public static Activity launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), RootActivity.class);
    return Robolectric.buildActivity(RootActivity.class, intent).setup().get();
  }

  /** Creates the activity that from started last, as the host would. */
  public static Activity follow(Activity from) throws Exception {
    Intent intent = shadowOf(from).getNextStartedActivity();
    if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    if (intent == null) throw new AssertionError("nothing started from " + from);
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** Lets the main looper run until the condition holds (background work posts back to it). */
  public static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Lets queued background work land for a while. */
  public static void settle(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** Creates an account on the stand-in, as another device would. */
  public String createAccount(String email, String password, String name) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(server.baseUrl() + "account/create").openConnection();
    connection.setDoOutput(true);
    String body = "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
        + URLEncoder.encode(password, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
    OutputStream out = connection.getOutputStream();
    out.write(body.getBytes("UTF-8"));
    out.close();
    if (connection.getResponseCode() != 200) throw new AssertionError(connection.getResponseCode());
    return email;
  }
}
