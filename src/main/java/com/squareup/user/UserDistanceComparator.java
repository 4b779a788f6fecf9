package com.squareup.user;

import android.location.Location;

import com.squareup.core.location.GeoVector;
import com.squareup.location.CoreLocations;
import com.squareup.server.User;

import java.util.Comparator;

/**
 * A {@link Comparator} that sorts users by their "distance" from a given location. The
 * result is recomputed for every call, so its not very efficient, but it works.
 */
public class UserDistanceComparator implements Comparator<User> {
    private final Location location;

    public UserDistanceComparator(Location location) {
        this.location = location;
    }

    /**
     * Distance is computed again for both users on every comparison; a sort of n users costs on
     * the order of n log n vector computations.
     */
    public int compare(User user, User user1) {
        GeoVector vector = CoreLocations.vectorBetween(location, user.getLocation());
        GeoVector vector2 = CoreLocations.vectorBetween(location, user1.getLocation());
        // Nearer users sort first as far as GeoVector.compareTo orders by distance.
        return vector.compareTo(vector2);
    }
}
