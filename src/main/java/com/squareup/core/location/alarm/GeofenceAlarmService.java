package com.squareup.core.location.alarm;

import static java.util.concurrent.TimeUnit.MINUTES;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.squareup.core.location.LocationFactory;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;

/**
 * Starts an active location broadcast on a timed interval. This is how we find the users location
 * to make geofencing decisions.
 *
 */
public class GeofenceAlarmService extends Service {

  //-------------------------------------------------------------------------------------
  // 																								Static
  //-------------------------------------------------------------------------------------
  public static final String INTENT_ACTION = "com.squareup.intent.action.FIND_LOCATION";

  //-------------------------------------------------------------------------------------
  //                                                                              Core
  //-------------------------------------------------------------------------------------

  /**
   * This is not configured for binding, so we're going to return null here.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Main entry point.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // The defaults match buildPendingIntent's one-minute cap when extras are missing; intent must
    // be non-null.
    final boolean forceUpdate = intent.getBooleanExtra("force", false);
    final long maxAge = intent.getLongExtra("max_age", MINUTES.toMillis(1));
    GeofenceLocationMonitor locationMonitor = getLocationMonitor(this);
    locationMonitor.requestLocationBroadcast(maxAge, forceUpdate);
    // The service stops right after handing the request to the monitor; the broadcast continues
    // there.
    stopSelf();
    // A killed service is not restarted; the repeating alarm will start it again.
    return START_NOT_STICKY;
  }

  protected GeofenceLocationMonitor getLocationMonitor(Context context) {
    // Uses this service rather than the context argument.
    LocationFactory locationFactory = LocationFactory.getInstance(this);
    return locationFactory.getGeofenceLocationMonitor();
  }

}
