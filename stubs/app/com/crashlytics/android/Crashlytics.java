package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, which is not served: its log lines and exceptions go to logcat.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.w(TAG, throwable);
    }
}
