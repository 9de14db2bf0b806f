package com.ixravio.ion.session;

import android.content.Context;

/**
 * Session-wide state: the logging-out token and clearing the session.
 */
public final class IonSessionUtils {
    /**
     * Process-wide and unsynchronized. Non-null means a logout is in progress.
     */
    private static String loggingOutToken;

    private IonSessionUtils() {
        // prevent instantiation
    }

    /**
     * @return the token of the logout in progress, or null
     */
    public static String getLoggingOutToken() {
        return loggingOutToken;
    }

    /**
     * @param token the token of a logout that starts, or null once it is done
     */
    public static void setLoggingOutToken(String token) {
        loggingOutToken = token;
    }

    /**
     * @return whether a logout is in progress
     */
    public static boolean isLoggingOut() {
        return loggingOutToken != null;
    }

    /**
     * Wipes the cached and the saved session.
     *
     * @param context the context
     */
    public static void clear(Context context) {
        // Drops the in-memory response and tenant and deletes the saved file. The logging-out
        // token is left as it is.
        IonAuthnSessionUtils.clearSession(context);
    }
}
