package com.squareup.core.location.geofences;

import android.location.Location;
import android.util.Pair;

import com.squareup.core.location.GeoVector;

import java.util.Arrays;
import java.util.List;

/**
 * Equality and hashing use only itemId, so two fences with the same id but different coordinates
 * or radii are interchangeable in sets.
 */
public class GeofenceItem {
  /**
   * Identifies this geofence.  This is used to compare geofences for equality.
   */
  private String itemId;
  /**
   * The name of the geofence.  Used for logging.
   */
  private String name;
  private double lat;
  private double lon;

  /**
   * The radius within which the user must be inside to be considered to be "within" the geofence.
   */
  private double enterRadius;
  /**
   * The radius outside of which the user must be before they are considered "outside" of the geofence.
   */
  private double exitRadius;

  /**
   * See {@link #getCustomRefreshRate()}
   */
  private List<Pair<Long, Long>> customRefreshRates;

  /**
   * Used for {@link #getCustomRefreshRate()}.  Defaults to the time at which this was created.
   */
  private long created;


  public GeofenceItem(String itemId, String name, double lat, double lon, double enterRadius, double exitRadius) {
    this.itemId = itemId;
    this.name = name;
    this.lat = lat;
    this.lon = lon;
    this.enterRadius = enterRadius;
    this.exitRadius = exitRadius;

    // Creation time drives the age buckets in getCustomRefreshRate; a fence rebuilt from storage
    // restarts at age zero unless setCreated is called.
    created = System.currentTimeMillis();
  }

  public GeofenceItem(String itemId, String name, double lat, double lon, double enterRadius, double exitRadius, List<Pair<Long, Long>> customRefreshRates) {
    this(itemId, name, lat, lon, enterRadius, exitRadius);
    this.customRefreshRates = customRefreshRates;
  }

  public String getItemId() {
    return itemId;
  }

  public String getName() {
    return name;
  }

  public double getLatitude() {
    return lat;
  }

  public double getLongitude() {
    return lon;
  }

  public double getEnterRadius() {
    return enterRadius;
  }

  public boolean isWithinRadius(Location location) {
    // The fix's accuracy widens the radius, so a 50m fence with a 30m-accurate fix counts as
    // inside up to 80m.
    return GeoVector.from(location, lat, lon).getMeters() <= enterRadius + location.getAccuracy();
  }

  public boolean isOutsideRadius(Location location) {
    // Uses 2.5 times enterRadius rather than exitRadius. Between enter+accuracy and
    // 2.5*enter+accuracy a fence is neither inside nor outside, which keeps an active fence from
    // flapping.
    return GeoVector.from(location, lat, lon).getMeters() >= enterRadius * 2.5 + location.getAccuracy();
  }

  public GeoVector getGeoVector(Location location) {
    return GeoVector.from(location, lat, lon);
  }

  @Override
  public String toString() {
    String customRate = customRefreshRates == null ? null : Arrays.toString(customRefreshRates.toArray());
    return "GeofenceItem{" +
        "created=" + created +
        ", itemId='" + itemId + '\'' +
        ", name='" + name + '\'' +
        ", lat=" + lat +
        ", lon=" + lon +
        ", enterRadius=" + enterRadius +
        ", exitRadius=" + exitRadius +
        ", customRefreshRates=" + customRate +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GeofenceItem that = (GeofenceItem) o;

    // A null itemId equals only another null itemId.
    if (itemId != null ? !itemId.equals(that.itemId) : that.itemId != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return itemId != null ? itemId.hashCode() : 0;
  }

  /**
   * Refresh rates are specified in terms of how long this geofence has been around.  The first bucket whose age
   * the geofence hasn't reached yet supplies the rate.
   *
   * @return the custom refresh rate in millis, specific to this geofence.  This can be 0 to defer to the default pull rate.
   */
  public long getCustomRefreshRate() {
    if (null != customRefreshRates && !customRefreshRates.isEmpty()) {
      long fenceItemAge = System.currentTimeMillis() - created;
      // Buckets are scanned in list order, so they must be sorted by ascending age. For example,
      // with [(60000,5000),(600000,30000)], an age of 2 minutes returns 30000, and an age past 10
      // minutes falls through to 0.
      for (Pair<Long, Long> rateBucket : customRefreshRates) {
        if (fenceItemAge < rateBucket.first) {
          return rateBucket.second;
        }
      }
    }
    return 0;
  }

  /**
   * Package-private so the serializer can store the buckets.
   */
  List<Pair<Long, Long>> getCustomRefreshRates() {
    return customRefreshRates;
  }

  /**
   * Package-private so deserialized or test fences can carry a given age.
   */
  void setCreated(long created) {
    this.created = created;
  }

  public double getExitRadius() {
    return exitRadius;
  }
}
