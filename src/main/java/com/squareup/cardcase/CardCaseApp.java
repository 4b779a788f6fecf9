/*
 * Builds the Card Case application. It creates the geofence monitor, the geofence store and the
 * geofence alarm outside Guice and hands them to the injector through CardCaseModule. Once the
 * injector exists, it runs the eager Lifecycle and then Startup. The three components are also
 * exposed through getters, which code holding only the application context, such as the
 * connectivity receiver, uses to reach them.
 */
package com.squareup.cardcase;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.squareup.AndroidModule;
import com.squareup.Cleanup;
import com.squareup.CoreModule;
import com.squareup.DebugModule;
import com.squareup.ServerModule;
import com.squareup.SquareApplication;
import com.squareup.cardcase.geofences.CardsGeofences;
import com.squareup.core.location.alarm.GeofenceAlarm;
import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;
import com.squareup.core.location.monitors.GeofenceLocationMonitor7;
import com.squareup.queue.QueueService;
import com.squareup.settings.SettingsModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level app object for Card Case.
 */
public class CardCaseApp extends SquareApplication {

  private GeofenceLocationMonitor geofenceLocationMonitor;
  private CardsGeofences geofences;
  private GeofenceAlarm geofenceAlarm;

  @Override protected List<com.google.inject.Module> getModules() {
    final List<com.google.inject.Module> modules = new ArrayList<com.google.inject.Module>();
    modules.add(new DebugModule(new AndroidModule(this)));
    modules.add(new DebugModule(new CoreModule()));
    // CardCaseModule copies the three field values at this point, so buildNonGuiceComponents must
    // already have filled them before the module list is requested, or the module receives nulls.
    modules.add(new DebugModule(new CardCaseModule(geofenceLocationMonitor, geofences, geofenceAlarm)));
    modules.add(new DebugModule(new SettingsModule()));
    modules.add(new DebugModule(new ServerModule(getFilesDir())));
    return modules;
  }

  @Override protected void guiceInit(Injector injector) {
    super.guiceInit(injector);
    // Lifecycle runs before Startup: cleanup and the authenticator load happen first, and only
    // then is the geofence sync listener started.
    injector.getInstance(Lifecycle.class).onCreate();
    injector.getInstance(Startup.class).start();
  }

  @Override protected void buildNonGuiceComponents() {
    super.buildNonGuiceComponents();
    
    geofenceLocationMonitor = locationMonitor(this);
    // geofences is assigned before geofenceAlarm is built because geofenceAlarm(...) reads this
    // field; swapping these two lines would hand the alarm a null store.
    geofences = geofences(this);
    geofenceAlarm = geofenceAlarm(this);
  }

  public GeofenceLocationMonitor getGeofenceLocationMonitor() {
    return geofenceLocationMonitor;
  }

  public CardsGeofences getGeofences() {
    return geofences;
  }

  public GeofenceAlarm getGeofenceAlarm() {
    return geofenceAlarm;
  }

  private CardsGeofences geofences(Context context) {
    return new CardsGeofences(context);
  }

  private GeofenceAlarm geofenceAlarm(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Builds a second, separate monitor for the alarm rather than reusing the
    // geofenceLocationMonitor field.
    GeofenceLocationMonitor locationMonitor = locationMonitor(context);

    return new GeofenceAlarm(context, wifiManager, alarmManager, locationMonitor, geofences);
  }

  private GeofenceLocationMonitor locationMonitor(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    LocationComparer locationComparer = new LocationComparer();
    return new GeofenceLocationMonitor7(context, wifiManager, locationManager, locationComparer);
  }

  /**
   * Bound as an eager singleton in CardCaseModule, so Guice creates it and fills its injected
   * fields when the injector is built; onCreate is then invoked from guiceInit.
   */
  static class Lifecycle {
    @Inject Cleanup cleanup;
    @Inject CardCaseAuthenticator authenticator;
    @Inject QueueService.Starter queueServiceStarter;

    private void onCreate() {
      cleanup.performCleanup();
      // The queue starter is registered before load so that it is already a listener whenever the
      // authenticator notifies during or after loading.
      authenticator.addListener(queueServiceStarter);
      authenticator.load();
    }
  }
}
