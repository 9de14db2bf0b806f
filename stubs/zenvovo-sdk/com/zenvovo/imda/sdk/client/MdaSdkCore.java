/*
 * Stand-in for the Zenvovo MDA SDK's MdaSdkCore, which no registry serves. It holds only what the
 * project calls: the singleton and posting work to the main thread.
 */
package com.zenvovo.imda.sdk.client;

import android.os.Handler;
import android.os.Looper;

/**
 * Core of the MDA SDK (stand-in).
 */
public final class MdaSdkCore {
    private static final MdaSdkCore INSTANCE = new MdaSdkCore();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MdaSdkCore() {
    }

    public static MdaSdkCore getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task on the main thread after the delay.
     */
    public void runOnMainThread(Runnable task, long delayMs) {
        mainHandler.postDelayed(task, delayMs);
    }
}
