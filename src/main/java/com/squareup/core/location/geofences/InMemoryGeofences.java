/*
 * Keeps geofences and the set of active ones in two in-memory HashSets, along with a flag saying
 * whether fences have ever been set; nothing outlives the instance. Every lookup, add and remove
 * relies on GeofenceItem equality, which compares only itemId, so each set holds at most one fence
 * per id. Fences enter the active set through addGeofence or enteredGeofence and leave it through
 * the remove calls, leftGeoFence, the clear calls, or geofencesChanged.
 */
package com.squareup.core.location.geofences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InMemoryGeofences implements Geofences {

  /**
   * Set by geofencesChanged and addGeofence, and reset only by clearSetGeofencesBefore or
   * setShownGeofencesBefore(false); clearGeofences leaves it as it is.
   */
  boolean setAGeofence = false;
  Set<GeofenceItem> geofences = new HashSet<GeofenceItem>();
  Set<GeofenceItem> activeGeofences = new HashSet<GeofenceItem>();

  @Override
  public boolean hasSetGeofencesBefore() {
    return setAGeofence;
  }

  @Override
  public void setShownGeofencesBefore(boolean setAnyGeofenceBefore) {
    this.setAGeofence = setAnyGeofenceBefore;
  }

  @Override
  public void clearSetGeofencesBefore() {
    this.setAGeofence = false;
  }

  @Override
  public void clearGeofences() {
    geofences.clear();
    activeGeofences.clear();
  }

  @Override
  public Set<GeofenceItem> getGeofences() {
    // Hands back the live set rather than a copy, so changes a caller makes to it change this
    // store.
    return geofences;
  }

  @Override
  public boolean isEmpty() {
    return geofences.isEmpty();
  }

  @Override
  public boolean isEnabled(GeofenceItem geofenceItem) {
    return geofences.contains(geofenceItem);
  }

  @Override
  public boolean isEnabled(String itemId) {
    for (GeofenceItem geofence : geofences) {
      if (geofence.getItemId().equals(itemId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void geofencesChanged(Collection<GeofenceItem> updatedGeofences) {
    this.setAGeofence = true;
    // The stored fences become the updated list, as in the persistent store.
    this.geofences.clear();
    this.geofences.addAll(updatedGeofences);
    // Keeps only the active entries whose id is still in the update. If active holds A and the
    // update holds A' with the same id plus B, active still holds the old A instance, and B starts
    // inactive.
    this.activeGeofences.retainAll(updatedGeofences);
  }

  @Override
  public void addGeofence(GeofenceItem geofenceItem) {
    this.setAGeofence = true;
    this.geofences.add(geofenceItem);
    // A newly added fence starts out active.
    this.activeGeofences.add(geofenceItem);
  }

  @Override
  public void removeGeofence(GeofenceItem geofenceItem) {
    // Also drops the fence from activeGeofences, like removeGeofence(String).
    this.geofences.remove(geofenceItem);
    this.activeGeofences.remove(geofenceItem);
  }

  @Override
  public void removeGeofence(String merchantId) {
    Iterator<GeofenceItem> iterator = geofences.iterator();
    while (iterator.hasNext()) {
      GeofenceItem geofence = iterator.next();
      // Ids are unique within the set, so at most one fence matches and the loop can stop at the
      // first one.
      if (geofence.getItemId().equals(merchantId)) {
        iterator.remove();
        this.activeGeofences.remove(geofence);
        return;
      }
    }
  }

  @Override
  public Set<GeofenceItem> getActiveGeofences() {
    return this.activeGeofences;
  }

  @Override
  public GeofenceItem getGeofence(String geofenceId) {
    for (GeofenceItem item : geofences) {
      if (item.getItemId().equals(geofenceId)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public void clearActiveGeofences() {
    activeGeofences.clear();
  }

  @Override
  public void enteredGeofence(GeofenceItem geofenceItem) {
    this.activeGeofences.add(geofenceItem);
  }

  @Override
  public void leftGeoFence(GeofenceItem geofenceItem) {
    this.activeGeofences.remove(geofenceItem);
  }

  @Override
  public boolean isInactive(GeofenceItem merchantCard) {
    return !isActive(merchantCard);
  }

  @Override
  public boolean isActive(GeofenceItem merchantCard) {
    return activeGeofences.contains(merchantCard);
  }
}
