/*
 * Startup implementation whose only work is starting the injected geofence sync listener when
 * CardCaseApp calls start after Lifecycle.onCreate.
 */
package com.squareup.cardcase;

import com.google.inject.Inject;
import com.squareup.cardcase.geofences.GeofenceSyncListener;

public class CardsStartup implements Startup {

  private GeofenceSyncListener syncListener;

  @Inject public CardsStartup(GeofenceSyncListener syncListener) {
    this.syncListener = syncListener;
  }

  @Override public void start() {
    syncListener.start();
  }
}
