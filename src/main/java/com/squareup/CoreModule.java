/*
 * Wires core services for Guice: interface-to-implementation bindings, static injection into five
 * helper classes, and providers for per-user directories, system services, the location monitor,
 * build info, clock and ID generator. The logged-in user directory provider feeds the photos
 * directory provider, so asking for the photos directory also creates the user's directory, with
 * photos placed inside it.
 */
package com.squareup;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.squareup.common.Clock;
import com.squareup.common.IdGenerator;
import com.squareup.download.DownloadFactory;
import com.squareup.download.DownloadFactoryImpl;
import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.location.ContinuousLocationMonitor7;
import com.squareup.log.HourLimiter;
import com.squareup.log.ServerLog;
import com.squareup.logging.SquareLog;
import com.squareup.queue.QueueService;
import com.squareup.queue.TaskProcessor;
import com.squareup.ui.SquareDialog;
import com.squareup.user.Queues;
import com.squareup.user.Users;

import java.io.File;

import retrofit.core.MainThread;
import retrofit.io.Files;

/**
 * Core bindings and providers.
 */
public class CoreModule extends AbstractModule {
  private static final String SIGNUP_IMAGE = "signup-image";

  /**
   * DevNotifier and ServerLog.Limiter are bound as singletons; TaskProcessor and DownloadFactory
   * get no scope here.
   */
  @Override protected void configure() {
    bind(TaskProcessor.class).to(QueueService.ProcessNotifier.class);
    bind(DevNotifier.class).to(ProductionDevNotifier.class).in(Singleton.class);
    bind(ServerLog.Limiter.class).to(HourLimiter.class).in(Singleton.class);
    bind(DownloadFactory.class).to(DownloadFactoryImpl.class);

    // Static injection fills the static @Inject members of these classes when the injector is
    // created, before any instance exists.
    requestStaticInjection(AnalyticsHolder.class);
    requestStaticInjection(SquareLog.class);
    requestStaticInjection(SquareDialog.class);
    requestStaticInjection(Users.class);
    requestStaticInjection(Queues.class);
  }

  /**
   * Not scoped, so each injection resolves the directory again and calls Files.makeDirectory on it
   * before returning it.
   */
  @Provides @LoggedIn File provideUserDataDirectory(@LoggedIn String userId) {
    File dir = Users.getUserDirectory(userId);
    Files.makeDirectory(dir);
    return dir;
  }

  @Provides @Photos File provideUserPhotosDirectory(@LoggedIn File userDirectory) {
    File dir = new File(userDirectory, "photos");
    Files.makeDirectory(dir);
    return dir;
  }

  @Provides @Singleton WifiManager provideWifiManager(@Application Context context) {
    return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  @Provides @Singleton ContinuousLocationMonitor provideContinuousLocationMonitor(
      @Application Context context, LocationComparer locationComparer,
      LocationManager locationManager, MainThread mainThread) {
    return new ContinuousLocationMonitor7(context, locationManager, mainThread, locationComparer);
  }

  /**
   * getFileStreamPath only names a file in the app's private files directory; nothing is created
   * here.
   */
  @Provides @Singleton @SignUp File provideSignupImageFile(@Application Context context) {
    return context.getFileStreamPath(SIGNUP_IMAGE);
  }

  /**
   * Singleton scope means build.properties is read once per injector; a failed read surfaces when
   * this is first injected.
   */
  @Provides @Singleton BuildInfo provideBuildProperties(@Application Context context) {
    return new BuildInfo(context);
  }

  @Provides Clock provideClock() {
    return Clock.SYSTEM;
  }

  @Provides IdGenerator provideUnique() {
    return IdGenerator.RANDOM;
  }
}
