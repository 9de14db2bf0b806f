package com.ixravio.ion.operations;

import android.content.Context;

import com.ixravio.ion.log.Logger;

/**
 * Records checkpoints as log lines, so they reach the rolling log.
 */
public final class CheckpointLogger {
    private static final String TAG = "Checkpoint";

    private CheckpointLogger() {
        // prevent instantiation
    }

    /**
     * Records the checkpoint; the context may be null.
     */
    public static void logEvent(Context context, Checkpoint checkpoint) {
        // The context is not read, so null is accepted; every checkpoint is logged at info level
        // under the tag "Checkpoint".
        Logger.i(TAG, checkpoint.toString());
    }

    /**
     * Records an event by its name; the context may be null.
     */
    public static void logEvent(Context context, String eventName) {
        // With no category and no detail, the line is just the event name.
        logEvent(context, new Checkpoint(eventName, null, null));
    }
}
