package com.ixravio.ion.util;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Collection;

/**
 * Class for validating various common Java types.
 *
 */
public final class Validate {
    private Validate() {
    }

    /**
     * Validates the supplied object is not null. If it is null then an
     * {@code ValidateException} is thrown.
     *
     * @param object
     *            The {@link Object} to validate
     * @param paramName
     *            The name of the supplied {@link Object} parameter to help the
     *            developer identify it (developer message only)
     */
    public static void notNull(final Object object, final String paramName) {
        if (object == null) {
            throw new ValidateException("Argument '" + paramName + "' cannot be null");
        }
    }

    /**
     * Validates the supplied container is not null and not empty. If it is null
     * or empty then an {@code ValidateException} is thrown.
     *
     * @param object
     *            The {@link Object} to validate
     * @param paramName
     *            The name of the supplied {@link Object} parameter to help the
     *            developer identify it (developer message only)
     * @param <T>
     *            The type of elements within the container
     */
    public static <T> void notNullOrEmpty(final Collection<T> object, final String paramName) {
        // A null container fails first with the null message, not the empty one.
        notNull(object, paramName);
        if (object.isEmpty()) {
            throw new ValidateException("Container '" + paramName + "' cannot be empty");
        }
    }

    /**
     * Validates the supplied container is not null and it contains no nulls. If
     * it does then an {@code ValidateException} is thrown.
     *
     * @param object
     *            The {@link Object} to validate
     * @param paramName
     *            The name of the supplied {@link Object} parameter to help the
     *            developer identify it (developer message only)
     * @param <T>
     *            The type of elements within the container
     */
    public static <T> void containsNoNulls(final Collection<T> object, final String paramName) {
        notNull(object, paramName);
        // Any collection type is accepted; a null item fails on the first one found.
        for (final T item : object) {
            if (item == null) {
                throw new ValidateException("Container '" + paramName
                        + "' cannot contain null values");
            }
        }
    }

    /**
     * Validates the supplied {@link String} is not null or empty. If it is null
     * or empty an {@code ValidateException} is thrown.
     *
     * @param object
     *            The {@link Object} to validate
     * @param paramName
     *            The name of the supplied {@link String} parameter to help the
     *            developer identify it (developer message only)
     */
    public static void notNullOrBlank(final String object, final String paramName) {
        // Only null and "" fail; whitespace-only strings pass.
        if (TextUtils.isEmpty(object)) {
            throw new ValidateException("Argument '" + paramName
                    + "' cannot be null or empty");
        }
    }

    /**
     * Validates the supplied number is positive.
     *
     * @param number
     *            The {@code int} to validate
     * @param paramName
     *            The name of the supplied {@code number} parameter to help the
     *            developer identify it (developer message only)
     */
    public static void isPositive(final int number, final String paramName) {
        if (number <= 0) {
            throw new ValidateException("Argument '" + paramName
                    + "' must be positive");
        }
    }

    /**
     * Validates the supplied number is positive.
     *
     * @param number
     *            The {@code long} to validate
     * @param paramName
     *            The name of the supplied {@code number} parameter to help the
     *            developer identify it (developer message only)
     */
    public static void isPositive(final long number, final String paramName) {
        if (number <= 0) {
            throw new ValidateException("Argument '" + paramName
                    + "' must be positive");
        }
    }

    /**
     * Validates the supplied number is positive.
     *
     * @param number
     *            The {@code double} to validate
     * @param paramName
     *            The name of the supplied {@code number} parameter to help the
     *            developer identify it (developer message only)
     */
    public static void isPositive(final double number, final String paramName) {
        // NaN is rejected explicitly because NaN <= 0 is false. Positive infinity passes.
        if (Double.isNaN(number) || number <= 0) {
            throw new ValidateException("Argument '" + paramName
                    + "' must be positive");
        }
    }

    /**
     * Validate that the object is equal to one of the given objects.
     *
     * @param objectToValidate
     *            The {@link Object} to validate
     * @param paramName
     *            The name of the supplied {@link Object} parameter to help the
     *            developer identify it (developer message only)
     * @param objects
     *            objects to check if one of them equals objectToValidate
     */
    public static void oneOf(final Object objectToValidate, final String paramName,
                             final Object... objects) {
        // Uses equals on each allowed value, so a null allowed value accepts a null object. An
        // empty list of allowed values always throws.
        for (final Object allowedValue : objects) {
            if (allowedValue != null) {
                if (allowedValue.equals(objectToValidate)) {
                    return;
                }
            } else if (objectToValidate == null) {
                return;
            }
        }
        throw new ValidateException("Argument '" + paramName
                + "' was not one of the allowed values");
    }

    /**
     * Check if the current thread is the main android thread. Throws an
     * exception if it is not.
     */
    public static void checkOnMainThread() {
        // Compares threads, so it works whether or not the calling thread has its own looper.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new ValidateException("This method should be called from the Main Thread");
        }
    }
}
