/*
 * Null-safe equality: two nulls or identical references are equal; otherwise a's equals decides.
 */
package retrofit.core.internal;

/**
 * Static helpers for objects.
 */
public final class Objects {
    private Objects() {
    }

    /** True if both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
