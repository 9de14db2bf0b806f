package com.ixravio.ion.util;

/**
 * Exception thrown when a parameter fails validation.
 *
 * Usage of this exception assumes that the validation errors are
 * "programmer errors", conditions which should never occur in production. The production code should be changed to
 * validate potential bad input and log it using {@link com.ixravio.ion.log.Logger} or else some other
 * mechanism and the rest of the code can assume that data is valid, thus this exception is unnecessary.
 *
 */
public class ValidateException extends RuntimeException {
    /**
     * Constructs a new  {@code ValidateException} with the message
     * provided.
     *
     * @param message The exception specific message
     */
    ValidateException(final String message) {
        // The constructor is package-private, so only classes in this package can throw this
        // exception.
        super(message);
    }

}
