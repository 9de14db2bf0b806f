package com.ixravio.ion.operations;

import android.content.Context;

/**
 * Records the checkpoints of the authentication flows.
 */
public final class IonAuthnCheckpointLogger {
    private static final String CATEGORY = "AUTHN";

    private IonAuthnCheckpointLogger() {
        // prevent instantiation
    }

    /**
     * Records an authentication event by its name; the context may be null.
     */
    public static void logEvent(Context context, String eventName) {
        // Every event gets the AUTHN category, so "LOCK" is logged as "LOCK [AUTHN]".
        CheckpointLogger.logEvent(context, new Checkpoint(eventName, CATEGORY, null));
    }
}
