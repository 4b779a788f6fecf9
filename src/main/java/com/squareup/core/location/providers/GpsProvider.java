/*
 * Wraps the GPS LocationManager provider so fixes reach one external listener through an internal
 * wrapper. An NMEA listener is registered alongside the location updates. It parses RMC sentences
 * and passes their UTC time to the wrapper, which stores it. When a fix's time lies in the future
 * by LocationComparer, the wrapper replaces it once with that stored time. Availability is read
 * once, at construction; when it was false, reads return null and requests do nothing.
 */
package com.squareup.core.location.providers;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.squareup.core.location.GeoLogger;
import com.squareup.core.location.Locations;
import com.squareup.core.location.comparer.LocationComparer;

import java.util.Calendar;

public class GpsProvider implements LocationProvider {
  private final InternalGpsListener internalListener;
  private final GpsStatus.NmeaListener nmeaListener;
  private final LocationManager locationManager;
  /**
   * Replaced by each request; only the latest caller receives fixes and status callbacks.
   */
  private LocationListener externalListener;
  private boolean available;

  public GpsProvider(LocationManager locationManager) {
    this.locationManager = locationManager;
    // A GPS provider enabled later still counts as unavailable for this instance.
    available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    internalListener = new InternalGpsListener();
    nmeaListener = new NMEAEventListener(internalListener);
  }

  @Override
  public Location getLastKnownLocation() {
    return available ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
  }

  @Override
  public void requestLocationUpdate(LocationListener listener, long interval,
                                    float distanceDeltaMeters) {
    if (available) {
      if (listener == null) {
        // Checked only when available, so an unavailable provider ignores even a null listener.
        throw new NullPointerException("externalListener must not be null!");
      }
      externalListener = listener;
      // NMEA sentences are watched only while updates are requested, and removeUpdates detaches
      // them again.
      locationManager.addNmeaListener(nmeaListener);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distanceDeltaMeters,
          internalListener);
    }
  }

  @Override
  public void requestLocationUpdate(LocationListener listener, long interval) {
    requestLocationUpdate(listener, interval, DEFAULT_DISTANCE_DELTA);
  }

  @Override
  public void removeUpdates() {
    locationManager.removeNmeaListener(nmeaListener);
    // externalListener is kept, but nothing reaches it once internalListener is removed.
    locationManager.removeUpdates(internalListener);
  }

  /**
   * Wraps the external listener so that a GPS fix with a time in the future
   * can be corrected with the last time received from the NMEA stream.
   */
  private class InternalGpsListener implements LocationListener, NMEAEventListener.Listener {
    /**
     * Latest NMEA time; null until a valid RMC sentence arrives and again after one correction
     * uses it.
     */
    private Calendar nmeaTime;

    @Override
    public void onLocationChanged(Location location) {
      GeoLogger.log("GPS location update:" + Locations.getLocationString(location));
      //adjust the location time with the NMEA time if needed
      if (LocationComparer.inTheFuture(location) && nmeaTime != null) {
        GeoLogger.log("GPS fix from the future, adjust to NMEA: " + nmeaTime.getTime());
        // The Location object is modified in place before it is forwarded.
        location.setTime(nmeaTime.getTimeInMillis());
        nmeaTime = null;
      }
      externalListener.onLocationChanged(location);
    }

    @Override
    public void gotNMEADate(Calendar cal) {
      // Each parsed sentence overwrites the previous time, so a correction uses the most recent
      // one.
      this.nmeaTime = cal;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      externalListener.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
      externalListener.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
      externalListener.onProviderDisabled(provider);
    }
  }
}
