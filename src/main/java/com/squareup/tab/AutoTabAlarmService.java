/*
 * Gives the geofence alarm service the app-wide geofence location monitor, taken from the
 * application context, which must be a CardCaseApp.
 */
package com.squareup.tab;

import android.content.Context;

import com.squareup.cardcase.CardCaseApp;
import com.squareup.core.location.alarm.GeofenceAlarmService;
import com.squareup.core.location.monitors.GeofenceLocationMonitor;

public class AutoTabAlarmService extends GeofenceAlarmService {
  @Override
  protected GeofenceLocationMonitor getLocationMonitor(Context context) {
    return ((CardCaseApp) context.getApplicationContext()).getGeofenceLocationMonitor();
  }
}
