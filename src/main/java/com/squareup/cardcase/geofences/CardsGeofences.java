/*
 * Builds GeofenceItem entries from a merchant's id, name and stored location, on a
 * SharedPrefGeofences base built from a Context. Regular fences use the fixed enter radius of 100
 * and exit radius of 250. Temporary fences widen the enter radius by the merchant's location
 * uncertainty and carry a shared list of refresh-rate pairs. isEnabled takes a merchant and checks
 * it by its id.
 */
package com.squareup.cardcase.geofences;

import android.content.Context;
import android.util.Pair;

import com.squareup.core.location.geofences.GeofenceItem;
import com.squareup.core.location.geofences.SharedPrefGeofences;
import com.squareup.server.LatLong;
import com.squareup.server.User;
import com.squareup.server.cardcase.MerchantCard;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

/**
 * Set custom radiuses and refresh rates on some {@link GeofenceItem},
 * based on their type.
 */
@Singleton
public class CardsGeofences extends SharedPrefGeofences {
  public static final float FENCE_RADIUS_ENTER = 100f;
  public static final float FENCE_RADIUS_EXIT = 250f;

  public CardsGeofences(Context context) {
    super(context);
  }

  public boolean isEnabled(User merchant) {
    return isEnabled(merchant.getId());
  }

  public static GeofenceItem create(MerchantCard merchantCard) {
    return create(merchantCard.getUser());
  }

  public static GeofenceItem create(final User merchant) {
    // The location must be non-null, or getLatitude throws a NullPointerException.
    // GeofenceSyncListener checks for this before calling create.
    LatLong loc = merchant.getLocation();
    return new GeofenceItem(merchant.getId(), merchant.getName(), loc.getLatitude(), loc.getLongitude(),
        FENCE_RADIUS_ENTER, FENCE_RADIUS_EXIT);
  }

  /**
   * Values in milliseconds: 5 * 60 * 1000 = 300000 and 30 * 60 * 1000 = 1800000.
   */
  static final long FIVE_MINUTES = 5 * 60 * 1000L;
  static final long THIRTY_MINUTES = 30 * 60 * 1000L;

  /**
   * One static list, filled once in the static block below and passed to every temporary fence.
   */
  private static final List<Pair<Long, Long>> TEMP_REFRESH_RATES = new ArrayList<Pair<Long, Long>>();

  static {
    TEMP_REFRESH_RATES.add(new Pair<Long, Long>(THIRTY_MINUTES, THIRTY_MINUTES));
    TEMP_REFRESH_RATES.add(new Pair<Long, Long>(Long.MAX_VALUE, FIVE_MINUTES));
  }

  /**
   * The temporary enter radius is 175 plus the location uncertainty.
   * The temporary exit radius is 350.
   */
  public static GeofenceItem createTemporaryFence(final User merchant) {
    LatLong loc = merchant.getLocation();
    float uncertainty = merchant.getLocationUncertainty();
    // Example: an uncertainty of 25 gives an enter distance of 200, while the exit distance stays
    // 350.
    float enterDistance = 175f + uncertainty;
    double exitDistance = 350.0;
    return new GeofenceItem(merchant.getId(), merchant.getName(), loc.getLatitude(), loc.getLongitude(),
        enterDistance, exitDistance, TEMP_REFRESH_RATES);
  }
}
