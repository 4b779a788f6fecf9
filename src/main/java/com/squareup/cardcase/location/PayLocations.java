/*
 * Decides whether the device is close enough to a merchant's location to count as in range for a
 * tab, and formats the distance between them for display. tabDistance returns both results in a
 * TabDistance, with empty text and false when either location is missing.
 */
package com.squareup.cardcase.location;

import android.location.Location;

import com.squareup.core.location.GeoVector;
import com.squareup.location.CoreLocations;
import com.squareup.server.User;

public class PayLocations {
  public static final int MAX_TAB_RANGE = 175;

  public static TabDistance tabDistance(Location myLocation, User user) {
    if (myLocation == null || user == null || user.getLocation() == null) {
      return new TabDistance("", false);
    }

    // The allowed range widens by both position uncertainties; e.g. uncertainty 20 and accuracy
    // 12.7 give 175 + 20 + 12.7 = 207.7, truncated to 207.
    int range = (int) (MAX_TAB_RANGE + user.getLocationUncertainty() + myLocation.getAccuracy());

    GeoVector distanceFromMerchant = CoreLocations.vectorBetween(myLocation, user.getLocation());
    return new TabDistance(distanceFromMerchant.formatMiles(), distanceFromMerchant.withinRange(range));
  }

  public static class TabDistance {
    String displayDistance;
    boolean withinRange;

    public TabDistance(String displayDistance, boolean withinRange) {
      this.displayDistance = displayDistance == null ? "" : displayDistance;
      this.withinRange = withinRange;
    }

    /** Returns a formatted string representing distance from a certain location. */
    public String getDisplayDistance() {
      return displayDistance;
    }

    /** Shows whether this location is considered to be in range for a tab */
    public boolean isWithinRange() {
      return withinRange;
    }
  }

}
