/*
 * Two-stage handling of location updates. AutoTabReceiver filters broadcast locations: it resets
 * future timestamps, drops inaccurate fixes, and keeps at most one update per 30 seconds unless
 * forced. It then starts the service with the location. The service asks GeofenceUpdateHandler
 * which fences were entered or exited. With no crossings it only reschedules the geofence alarm.
 * Otherwise, if a user is logged in, it passes the crossings to AutoTabLocationHandler and then
 * updates the alarm.
 */
package com.squareup.tab;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.google.inject.Injector;
import com.squareup.Authenticator;
import com.squareup.SquareApplication;
import com.squareup.cardcase.CardCaseApp;
import com.squareup.core.location.GeoLogger;
import com.squareup.core.location.Locations;
import com.squareup.core.location.alarm.GeofenceAlarm;
import com.squareup.core.location.comparer.LocationComparer;
import com.squareup.core.location.geofences.GeofenceUpdateHandler;
import com.squareup.core.location.geofences.SharedPrefGeofences;

import java.util.Date;

public class AutoTabReceiverService extends IntentService {

  private SharedPrefGeofences geofences;
  private GeofenceUpdateHandler geofenceHandler;

  public AutoTabReceiverService() {
    super("Auto Tab Receiver Service");
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The app's shared geofence store is fetched once per service instance, and the same object
    // later receives the entered and left marks.
    geofences = ((CardCaseApp) getApplicationContext()).getGeofences();
    geofenceHandler = new GeofenceUpdateHandler(geofences);
  }

  @Override protected void onHandleIntent(Intent intent) {
    // An intent without a location extra does nothing.
    Location newLocation = (Location) intent.getParcelableExtra("location");
    if (newLocation != null) {
      GeofenceUpdateHandler.GeofenceUpdates updates = geofenceHandler.getUpdates(newLocation);
      // Without crossings the injector is never touched, so quiet updates skip Guice.
      if (updates.isEmpty()) {
        ((CardCaseApp) getApplicationContext()).getGeofenceAlarm().updateAlarm(newLocation);
      } else {
        GeoLogger.log("Starting Guice in AutoTabReceiverService.");
        Injector injector = ((SquareApplication) getApplication()).getInjector();
        Authenticator authenticator = injector.getInstance(Authenticator.class);
        AutoTabLocationHandler handler = injector.getInstance(AutoTabLocationHandler.class);
        final GeofenceAlarm geofenceAlarm = injector.getInstance(GeofenceAlarm.class);
        // When logged out, the crossings are dropped and the alarm isn't rescheduled.
        if (!authenticator.isLoggedIn()) {
          GeoLogger.log("User isn't logged in, not sure how he has Geofence(s) at all.");
        } else {
          GeoLogger.log("Running geofence updates.");
          handler.update(geofences, updates, newLocation);
          geofenceAlarm.updateAlarm(newLocation);
        }
      }
    }
  }

  public static class AutoTabReceiver extends BroadcastReceiver {

    static final String PREFS_NAME = "AutoTabReceiver";
    /**
     * 30 seconds, in milliseconds (30,000).
     */
    static final long OLDER_THAN = 30 * 1000;
    static final String KEY_LAST_TIME = "lastTime";

    @Override
    public void onReceive(Context context, Intent intent) {
      Location newLocation = intent.getParcelableExtra("location");

      // Passive broadcasts only get an extra log line. Every action goes through the same filter.
      if (intent.getAction().equals("com.squareup.location.PASSIVE_CHANGE")) {
        GeoLogger.log("Received a passive update: %s", Locations.getLocationString(newLocation));
      }

      if (shouldUseUpdate(context, newLocation, intent)) {
        GeoLogger.log("ATR: %s", Locations.getLocationString(newLocation));
        context.startService(new Intent(context, AutoTabReceiverService.class)
            .putExtra("location", newLocation));
      }
    }

    static boolean shouldUseUpdate(Context context, Location newLocation, Intent intent) {
      // The future timestamp is replaced before throttling, so the 30-second check and the stored
      // time use the current time.
      if (LocationComparer.inTheFuture(newLocation)) {
        GeoLogger.log("NMEA strikes again. Setting to current time.");
        newLocation.setTime(System.currentTimeMillis());
      }

      LocationComparer locationComparer = new LocationComparer();
      // An inaccurate fix is rejected without touching the stored time.
      boolean locationAccurateEnough = locationComparer.isLocationAccurateEnough(newLocation);
      if (!locationAccurateEnough) {
        GeoLogger.log("Location is inaccurate: %s", Locations.getLocationString(newLocation));
      } else {

        // Unless forced, skip updates less than OLDER_THAN after the last used one.

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean force = intent.getBooleanExtra("force", false);
        if (!force) {
          // Worked example: stored 100,000 and new time 120,000 give a cutoff of 90,000, and
          // 100,000 > 90,000 rejects it. A new time of 131,000 gives a cutoff of 101,000 and is
          // accepted. The default of 0 lets the first update through.
          long lastTime = prefs.getLong(KEY_LAST_TIME, 0);
          long lastTimeCutoff = newLocation.getTime() - OLDER_THAN;
          if (lastTime > lastTimeCutoff) {
            GeoLogger.log("Location update is too new. Last: %s, New: %s",
                new Date(lastTime), new Date(newLocation.getTime()));
            return false;
          }
        }
        // The time is stored synchronously for forced updates too, so they also restart the
        // 30-second window.
        prefs.edit().putLong(KEY_LAST_TIME, newLocation.getTime()).commit();

        return true;
      }
      return false;
    }
  }

}
