package com.squareup.cardcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.core.location.GeoLogger;

/**
 * This BroadcastReceiver is responsible for catching events that could indicate a reset for obligatory Geofencing
 * (boot completed, connectivity changes).
 */

public class GeofencingConnectivityReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();

    GeoLogger.log("GeofencingConnectivityReceiver received %s", action);

    // Boot clears active geofences and then falls through to restart the alarm.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      CardCaseApp app = (CardCaseApp) context.getApplicationContext();
      // After a reboot, clear the geofences that were marked active
      app.getGeofences().clearActiveGeofences();
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      // Without a connected network the alarm is not restarted.
      if (networkInfo == null || !networkInfo.isConnected()) {
        GeoLogger.log("No data connection found, ignoring intent.");
        return;
      }
    }

    CardCaseApp app = (CardCaseApp) context.getApplicationContext();
    // Reached for boot, for connectivity with a connection, and for any other action.
    app.getGeofenceAlarm().forceStart(0);
  }
}
