package com.zenvovo.imda.sdk.utils.secure;

import java.util.Arrays;

/**
 * Wipes arrays that held secure data.
 */
final class SecureStringUtils {

    private SecureStringUtils() {
        // prevent instantiation
    }

    /**
     * Overwrites the array with zeros; a null array is ignored.
     */
    static void cleanup(char[] array) {
        if (array != null) {
            // Only this array is wiped. Copies made elsewhere keep their contents.
            Arrays.fill(array, '\0');
        }
    }

    /**
     * Overwrites the array with zeros; a null array is ignored.
     */
    static void cleanup(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }
}
