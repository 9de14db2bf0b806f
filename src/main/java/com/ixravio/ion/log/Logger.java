package com.ixravio.ion.log;

import android.util.Log;

/**
 * Leveled logging for the SDK on top of the Android log. A null message is logged as "null".
 */
public final class Logger {

    private Logger() {
        // prevent instantiation
    }

    /**
     * Logs a verbose message.
     */
    public static void v(String tag, String msg) {
        // Every method passes msg through String.valueOf because android.util.Log throws on a null
        // message.
        Log.v(tag, String.valueOf(msg));
    }

    /**
     * Logs a debug message.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Logs an info message.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs an info message with the throwable that caused it.
     */
    public static void i(String tag, String msg, Throwable tr) {
        // The Android log appends the throwable's stack trace after the message.
        Log.i(tag, String.valueOf(msg), tr);
    }

    /**
     * Logs a warning.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Logs an error.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs an error with the throwable that caused it.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
