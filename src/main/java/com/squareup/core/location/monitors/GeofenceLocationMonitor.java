package com.squareup.core.location.monitors;

/**
 * Monitor that hands results to receivers by broadcast rather than a listener object.
 */
public interface GeofenceLocationMonitor extends LocationMonitor {
  // Broadcast Intent when location has been received
  String INTENT_LOCATION_CHANGED = "com.squareup.location.CHANGED";

  // Broadcast Intent when location has been received, with passive network technique
  String INTENT_PASSIVE_LOCATION_CHANGE = "com.squareup.location.PASSIVE_CHANGE";

  // Extras for request Location receiver
  String EXTRA_MAX_AGE = "max_age";
  /**
   * Extras naming the requestLocationBroadcast arguments.
   */
  String EXTRA_FORCE_UPDATE = "force";

  /**
   * Minimum movement in meters between passive updates.
   */
  float PASSIVE_RECEVIER_DISTANCE_DELTA = 100f;  // 100 meters

  /* Request a location update from the available providers (network first, then gps).
   * You will receive a broadcast when location is available with a location object
   * in the extra "location" if you register a intent filter like so:
   *
   * IntentFilter filter = new IntentFilter();
   * filter.addAction(com.squareup.core.location.monitors.GeofenceLocationMonitor.INTENT_LOCATION_CHANGED);
   * registerReceiver(locationReceiver, filter);
   *
   * @param maxAge max age in millis that you will accept for a cache'd location.
   *               If a cached location is younger than this age, we will pass that
   *               to the receiver.
   * @param force  will force a request from the network for a location update.
   */
  void requestLocationBroadcast(long maxAge, boolean force);

  /**
   * Passive updates arrive as INTENT_PASSIVE_LOCATION_CHANGE broadcasts within this package.
   */
  void requestPassiveUpdates();

  void stopPassiveUpdates();

  boolean isWifiEnabled();
}
