/*
 * Stand-in for the Zenvovo MDA SDK's logger, which no registry serves.
 */
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

/**
 * Logger of the MDA SDK (stand-in).
 */
public final class MdaSdkLogger {
    private static final String TAG = "MdaSdk";

    private MdaSdkLogger() {
    }

    /**
     * Logs an exception with a message.
     */
    public static void x(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
