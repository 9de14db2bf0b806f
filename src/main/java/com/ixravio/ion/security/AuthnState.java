package com.ixravio.ion.security;

/**
 * The authentication state of the application.
 */
public enum AuthnState {
    /** Login completion is in progress. */
    AUTH_PENDING,
    /** The session is locked and needs a PIN, biometric or SSO unlock. */
    PIN_REQUIRED,
    /** A reauthentication is in progress. */
    REAUTH_REQUIRED,
    /** There is no usable session; the user signs in. */
    LOGIN_REQUIRED,
    /** The session is active and unlocked. */
    LOGGED_IN,
    /** There is no client certificate; the user starts onboarding. */
    NO_CERTIFICATE
}
