package com.squareup.core.location.geofences;

import android.location.Location;

import com.squareup.core.location.GeoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Given a list of geofences, can build a status of each perimeter, that subclasses can use to determine
 * what to do.
 */
public class GeofenceUpdateHandler {

  private Geofences geofences;

  public GeofenceUpdateHandler(Geofences geofences) {
    this.geofences = geofences;
  }

  /**
   * Returns the events that the user has changed states on.
   *
   * @param location the location to compare against.
   * @return an Updates instance that describes the list of entrance and exits, if any.
   */
  public GeofenceUpdates getUpdates(Location location) {
    ArrayList<GeofenceItem> entered = new ArrayList<GeofenceItem>();
    ArrayList<GeofenceItem> exited = new ArrayList<GeofenceItem>();
    for (GeofenceItem geofenceItem : geofences.getGeofences()) {
      boolean isCloseEnough = geofenceItem.isWithinRadius(location);
      boolean isOutOfRange = geofenceItem.isOutsideRadius(location);
      double distance = geofenceItem.getGeoVector(location).getMeters();
      // This status is only used for logging; the active state is rechecked below for the
      // decision.
      String statusText = geofences.isActive(geofenceItem) ? "is" : "isn't";
      if (isCloseEnough) {
        GeoLogger.log("Geofence for %s is in range (%.1fm) and %s active", geofenceItem.getName(), distance,
            statusText);
      } else {
        GeoLogger.log("Geofence for %s is out of range (%.1fm) and %s active", geofenceItem.getName(), distance,
            statusText);
      }

      // Entry needs an inactive fence inside its radius. Exit needs an active fence beyond the
      // wider outside radius, so one fix can never both enter and exit the same fence.
      if (geofences.isInactive(geofenceItem) && isCloseEnough) {
        GeoLogger.log("Entering geofence at %s", geofenceItem.getName());
        entered.add(geofenceItem);
      } else if (geofences.isActive(geofenceItem) && !isCloseEnough && isOutOfRange) {
        GeoLogger.log("Exiting geofence at %s", geofenceItem.getName());
        exited.add(geofenceItem);
      }
    }

    // Both lists are always non-null, possibly empty.
    return new GeofenceUpdates(entered, exited);
  }


  public static class GeofenceUpdates {
    private List<GeofenceItem> entered;
    private List<GeofenceItem> exited;

    public GeofenceUpdates(List<GeofenceItem> entered, List<GeofenceItem> exited) {
      this.entered = entered;
      this.exited = exited;
    }

    public List<GeofenceItem> getEntered() {
      return entered;
    }

    public List<GeofenceItem> getExited() {
      return exited;
    }

    public boolean isEmpty() {
      return entered.isEmpty() && exited.isEmpty();
    }
  }
}
