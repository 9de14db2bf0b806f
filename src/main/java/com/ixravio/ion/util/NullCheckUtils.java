package com.ixravio.ion.util;

/**
 * Null checks of values.
 */
public final class NullCheckUtils {

    private NullCheckUtils() {
        // prevent instantiation
    }

    /**
     * @return true for null or ""
     */
    public static boolean isNullOrEmpty(String value) {
        // Whitespace is not empty: " " gives false.
        return value == null || value.isEmpty();
    }
}
