package com.squareup.core.location.geofences;

import java.util.Collection;
import java.util.Set;

/**
 * Stores geofences, and which are currently active.
 */
public interface Geofences {

  boolean hasSetGeofencesBefore();

  /**
   * Despite the "Shown" in its name, this sets the same flag that hasSetGeofencesBefore reads.
   */
  void setShownGeofencesBefore(boolean setAnyGeofenceBefore);

  void clearSetGeofencesBefore();

  void clearGeofences();

  Set<GeofenceItem> getGeofences();

  /**
   * @return true if there are no known geofences.
   */
  boolean isEmpty();

  /**
   * @return true if this geofence item is already registered for the user, false otherwise.
   */
  boolean isEnabled(GeofenceItem geofenceItem);

  /**
   * @return true if a geofence with the provided ID exists in the values.
   */
  boolean isEnabled(String itemId);

  /**
   * Tells this manager that geofences have changed, and that ours should be populated with them.
   */
  void geofencesChanged(Collection<GeofenceItem> updatedGeofences);

  /**
   * Both implementations also mark the added fence active.
   */
  void addGeofence(GeofenceItem geofenceItem);

  /**
   * @param geofenceItem the geofence item to remove from this list.
   */
  void removeGeofence(GeofenceItem geofenceItem);

  /**
   * @param merchantId The merchant ID to remove any geofences for.
   */
  void removeGeofence(String merchantId);

  /**
   * @return a Set of the currently active geofences.
   */
  Set<GeofenceItem> getActiveGeofences();

  /**
   * @param geofenceId the ID of the geofence to search for.
   * @return the geofence with the specified ID, or null if that ID isn't known.
   */
  GeofenceItem getGeofence(String geofenceId);

  void clearActiveGeofences();

  void enteredGeofence(GeofenceItem geofenceItem);

  void leftGeoFence(GeofenceItem geofenceItem);

  /**
   * @return true if this geofence isn't currently active, false otherwise.
   */
  boolean isInactive(GeofenceItem merchantCard);

  /**
   * @param merchantCard the geofence to check.
   * @return true if this geofence is currently active, false otherwise.
   */
  boolean isActive(GeofenceItem merchantCard);
}
