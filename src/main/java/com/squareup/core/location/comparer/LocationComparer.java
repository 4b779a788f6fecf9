package com.squareup.core.location.comparer;

import android.location.Location;

/**
 * Compares two locations to see which is better.
 */
public class LocationComparer {
  /**
   * A fix stamped up to a minute ahead of this device's clock is tolerated; anything later is
   * treated as bogus by isBetterLocation.
   */
  private static final long FUTURE_THRESHOLD_MS = 60000;
  public static final long DEFAULT_MAX_AGE = 1000 * 60;
  public static final float MIN_ACCURACY = 200;

  /**
   * True when the fix's timestamp is more than FUTURE_THRESHOLD_MS past now, e.g. now=1,000,000
   * and time=1,060,001.
   */
  public static boolean inTheFuture(Location loc) {
    return loc.getTime() > System.currentTimeMillis() + FUTURE_THRESHOLD_MS;
  }

  /**
   * @return the best possible location of the locations passed in.
   */
  public Location getBestLocation(Location... locations) {
    // Stays null when every argument is null or none are passed, so callers must handle a null
    // result.
    Location bestLocation = null;
    for (Location location : locations) {
      if (isBetterLocation(location, bestLocation)) {
        bestLocation = location;
      }
    }
    return bestLocation;
  }

  /**
   * @param lastKnown the location to be compared.
   * @return true if this location is good enough to use, false otherwise.
   */
  public boolean isLocationGoodEnough(Location lastKnown) {
    return isLocationGoodEnough(lastKnown, DEFAULT_MAX_AGE);
  }

  public boolean isLocationGoodEnough(Location location, long maxAge) {
    // Strict comparisons: a fix exactly maxAge old, or with accuracy exactly MIN_ACCURACY, is
    // rejected.
    return location != null && isLocationAccurateEnough(location) && System.currentTimeMillis() - maxAge < location.getTime();
  }

  public boolean isLocationAccurateEnough(Location location) {
    // Throws on a null location, unlike isLocationGoodEnough which checks for null first.
    return location.getAccuracy() < MIN_ACCURACY;
  }


  /**
   * Determines whether one Location reading is better than the current Location fix.
   *
   * @param location            The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  public boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null && location == null) {
      return false;
    } else if (location == null) {
      return false;
    } else if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    } else if (inTheFuture(location)) {
      return false;
    } else if (inTheFuture(currentBestLocation)) {
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    // DEFAULT_MAX_AGE doubles as the "significantly newer/older" window of one minute.
    boolean isSignificantlyNewer = timeDelta > DEFAULT_MAX_AGE;
    boolean isSignificantlyOlder = timeDelta < -DEFAULT_MAX_AGE;
    boolean isNewer = timeDelta > 0;

    // If it's been more than a minute since the current location, use the new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than a minute older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    } else {
      // Check whether the new location fix is more or less accurate
      int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
      boolean isSameAccuracy = accuracyDelta == 0;
      boolean isMoreAccurate = accuracyDelta < 0;
      // MIN_ACCURACY doubles as the tolerance here: a newer fix up to 200m less accurate may still
      // win, but only from the same provider.
      boolean isSignificantlyLessAccurate = accuracyDelta > MIN_ACCURACY;

      // Check if the old and new location are from the same provider
      boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

      // Determine location quality using a combination of timeliness and accuracy
      return isMoreAccurate
          || (isNewer && isSameAccuracy)
          || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }
  }

  /**
   * Checks whether two providers are the same
   */
  private boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same provider.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

}
