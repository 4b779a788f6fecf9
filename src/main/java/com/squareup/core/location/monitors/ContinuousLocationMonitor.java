package com.squareup.core.location.monitors;

import android.location.Location;

/**
 * Monitor that keeps delivering updates to one listener until paused.
 */
public interface ContinuousLocationMonitor extends LocationMonitor {
  /* Starts monitoring geopoints and sending out notifications of location updates.
   */
  void start();

  /* Allows you to adjust the length of time between each location request.
   */
  void setInterval(LocationInterval interval);

  /**
   * Stops updates until start is called again.
   */
  void pause();

  void setListener(Listener l);


  interface Listener {
    void onLocationChanged(Location location);

    void onLocationProviderStatusChanged();
  }
}
