package com.belvotor.lagupadiband;

/**
 * Null-safe comparison for the playlist fields the screen reconciles.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
