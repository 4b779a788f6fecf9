/*
 * Checks that errors logged through log4j reach the notice endpoint of app.server, and the rules
 * for what is sent. Each test builds its own Guice injector from HoptoadNotifierModule plus the
 * two config values it reads, and points it at app.server. It then either logs through a
 * HoptoadAppender or calls HoptoadNotifier.send directly, and reads back
 * app.server.hoptoadNotices().
 */
package com.squareup.hoptoad;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.squareup.cardcase.App;
import com.squareup.config.ConfigKeys;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import backend.StandInServer;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HoptoadTest {
  @Rule public final App app = new App();

  @Test public void loggedErrorsArePostedAsNotices() throws Exception {
    HoptoadAppender appender = injector(app.server.baseUrl() + "notifier_api/v2/notices",
        "test-api-key", "staging").getInstance(HoptoadAppender.class);
    Logger logger = Logger.getLogger(HoptoadTest.class);
    logger.addAppender(appender);
    try {
      logger.warn("Below the appender's threshold");
      logger.error("Card sync failed",
          new IllegalStateException("No cards", new IOException("Connection reset")));
    } finally {
      // Log4j loggers are shared by name across the JVM, so the appender is removed even if
      // logging throws. Otherwise later tests would post notices to this server.
      logger.removeAppender(appender);
    }
    List<StandInServer.HoptoadNotice> notices = app.server.hoptoadNotices();
    // Exactly one notice proves that the warn call above was dropped and only the error was
    // posted.
    assertEquals(1, notices.size());
    StandInServer.HoptoadNotice notice = notices.get(0);
    assertEquals("test-api-key", notice.apiKey);
    // The class and message come from the root cause, not the outer IllegalStateException. The log
    // message and the root message are joined with " / ".
    assertEquals("java.io.IOException", notice.errorClass);
    assertEquals("Card sync failed / Connection reset", notice.errorMessage);
    // In staging the wrapping exception still appears in the notice XML; sendingRules checks that
    // production leaves it out.
    assertTrue(notice.xml, notice.xml.contains("java.lang.IllegalStateException: No cards"));
    assertTrue(notice.xml, notice.xml.contains("<environment-name>staging</environment-name>"));
  }

  @Test public void sendingRules() throws Exception {
    String url = app.server.baseUrl() + "notifier_api/v2/notices";
    Throwable error = new IllegalStateException("No cards", new IOException("Connection reset"));
    // In production, the exceptions wrapping the root cause are left out.
    injector(url, "key", "production").getInstance(HoptoadNotifier.class).send("Failed", error);
    assertFalse(app.server.hoptoadNotices().get(0).xml.contains("IllegalStateException"));
    // "none" turns sending off; a reply other than 200 is not thrown.
    injector("none", "key", "production").getInstance(HoptoadNotifier.class).send("Failed", error);
    injector(app.server.baseUrl() + "nowhere", "key", "production")
        .getInstance(HoptoadNotifier.class).send("Failed", error);
    // There is still one notice, so neither the "none" URL nor the unknown path added any, and
    // neither call threw.
    assertEquals(1, app.server.hoptoadNotices().size());
    // Without an API key there is no notifier.
    assertFalse(injector(url, null, "production").getInstance(HoptoadAppender.class).isEnabled());
  }

  /** An injector with the notifier module, given its settings and the config values it needs. */
  private static Injector injector(String url, String apiKey, final String environment) {
    Properties settings = new Properties();
    settings.setProperty("hoptoad.url", url);
    // Properties.setProperty rejects a null value, so a missing key is expressed by leaving the
    // property unset.
    if (apiKey != null) settings.setProperty("hoptoad.api.key", apiKey);
    return Guice.createInjector(new HoptoadNotifierModule(settings), new AbstractModule() {
      @Override protected void configure() {
        bind(String.class).annotatedWith(ConfigKeys.forPath("application")).toInstance("cardcase");
        bind(String.class).annotatedWith(ConfigKeys.forPath("environment")).toInstance(environment);
      }
    });
  }
}
