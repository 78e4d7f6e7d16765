package com.a.a;

import android.util.Log;

/**
 * Stand-in for an outside logging library that is not served: a small logger that writes
 * through android.util.Log, one method a level (a verbose, b debug, c warning, d error).
 */
public final class b {

    private static final String TAG = "HRZones";

    private b() { }

    public static void a(String message) {
        Log.v(TAG, message);
    }

    public static void b(String message) {
        Log.d(TAG, message);
    }

    public static void c(String message) {
        Log.w(TAG, message);
    }

    public static void d(String message) {
        Log.e(TAG, message);
    }
}
