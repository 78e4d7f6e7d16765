package com.debug.log;

import android.util.Log;

/**
 * Stand-in for an outside logging library that is not served: writes through android.util.Log.
 */
public final class Logger {

    private Logger() { }

    public static void log(String message) {
        Log.d("HRZones", message);
    }
}
