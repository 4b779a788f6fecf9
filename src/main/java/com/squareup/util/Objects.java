/*
 * Static helpers for equality, hashing, null checks and ordering that accept null values.
 */
package com.squareup.util;

import java.util.Arrays;

/**
 * Null-safe helpers for objects.
 */
public final class Objects {
    private Objects() {
    }

    /** Returns true if both are null or {@code a.equals(b)}. */
    public static boolean equal(Object a, Object b) {
        // a == b covers both values being null and both being the same instance, before equals is
        // ever called.
        return a == b || (a != null && a.equals(b));
    }

    /** Returns a hash code of all the given values, nulls included. */
    public static int hashCode(Object... values) {
        // Null values count as 0, and Arrays.hashCode gives 1 when no values are passed.
        return Arrays.hashCode(values);
    }

    /**
     * Returns {@code value}.
     *
     * @throws NullPointerException naming {@code name} if {@code value} is null
     */
    public static <T> T nonNull(T value, String name) {
        if (value == null) throw new NullPointerException(name + " == null");
        return value;
    }

    /** Compares two values, ordering null before any other value. */
    public static <T extends Comparable<? super T>> int compare(T a, T b) {
        if (a == b) return 0;
        // Example: compare(null, "a") is -1 and compare("a", null) is 1.
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
