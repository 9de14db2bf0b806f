package com.ixravio.ion.security;

import android.os.SystemClock;

/**
 * Records when the user was last active, for the inactivity timeout of the session.
 */
public final class SSOActivityTransmitter {
    /**
     * Until activity is recorded, the timeout counts from the first use of this class.
     */
    private static long lastUserActivity = SystemClock.elapsedRealtime();

    private SSOActivityTransmitter() {
        // prevent instantiation
    }

    /**
     * Records user activity now.
     */
    public static void onUserActivity() {
        // The elapsed-realtime clock counts deep sleep and ignores wall-clock changes, so setting
        // the clock cannot skip the timeout.
        lastUserActivity = SystemClock.elapsedRealtime();
    }

    /**
     * @return the time of the last user activity, in {@link SystemClock#elapsedRealtime()} milliseconds
     */
    static long getLastUserActivity() {
        return lastUserActivity;
    }
}
