package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;

import com.ixravio.ion.log.Logger;

import java.util.List;

/**
 * General utilities for working with processes (the Android kind)
 */
public final class ProcessUtil {

    private static final String TAG = ProcessUtil.class.getSimpleName();

    private ProcessUtil() {
        // prevent instantiation
    }

    /**
     * Gets the process name for this app
     *
     * @param context app context
     * @return process name for this app; falls back to the package name if the running process is not found
     */

    public static String getProcessName(Context context) {
        // Volley-style pid match: only the record whose pid equals this process's pid is taken;
        // the package name stays the result if the service or list is null or no record matches.
        final int pid = android.os.Process.myPid();
        String processName = context.getPackageName();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(android.app.Service.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processRecords =
                (activityManager != null) ? activityManager.getRunningAppProcesses() : null;
        if (processRecords != null) {
            for (ActivityManager.RunningAppProcessInfo info : processRecords) {
                if (pid == info.pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        // Logged on every call, since this walks the running-process list each time rather than
        // caching the name.
        Logger.i(TAG, "getProcessName found " + processName);
        return processName;
    }

    /**
     * Answers whether running in a remote process (process name contains a colon)
     * @param context app context
     * @return whether the app is running in a remote process
     */
    public static boolean isRemote(Context context) {
        // Android names secondary processes "package:suffix", so a colon marks a process other
        // than the main one; the package-name fallback never contains one.
        final String processName = getProcessName(context);
        return processName != null && processName.contains(":");
    }

}
