package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's log, which is not served: writes to logcat.
 */
public class Log {

    public static void e(String message) {
        android.util.Log.e("GAV3", message);
    }
}
