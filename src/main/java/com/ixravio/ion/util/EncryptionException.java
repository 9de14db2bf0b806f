package com.ixravio.ion.util;

/**
 * An exception to wrap encrypt and decrypt errors
 */
public class EncryptionException extends Exception {

    /**
     * Wraps CryptorException and other failures so callers handle one checked type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public EncryptionException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     */
    public EncryptionException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause
     *            the cause for the exception
     */
    public EncryptionException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message
     *            exception message
     * @param cause
     *            the cause for the exception
     */
    public EncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
