package com.applog.logging;

import android.util.Log;

/**
 * Stand-in for an outside logging library that is not served: writes through android.util.Log.
 */
public final class AppLog {

    private static final String TAG = "HRZones";

    private AppLog() { }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
