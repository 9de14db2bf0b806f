package com.ixravio.ion.security.authentication;

import com.ixravio.ion.session.IonSessionUtils;

/**
 * Authorization-side state of the SSO session.
 */
final class SSOAuthzManager {

    private SSOAuthzManager() {
        // prevent instantiation
    }

    /**
     * @return whether a logout is in progress
     */
    static boolean isLoggingOut() {
        // Holds no state of its own; the answer comes from the session utilities.
        return IonSessionUtils.isLoggingOut();
    }
}
