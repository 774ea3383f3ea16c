/*
 * Every method sends its message both to the analytics library's error log and to Crashlytics, so
 * a failure shows up in both places. Events get a "log_event " prefix.
 */
package com.velvelix.shutter.logging;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.Log;

public class ErrorLogger {
    public static void logException(Exception e) {
        Log.e(e.toString());
        Crashlytics.logException(e);
    }

    public static void logException(Throwable e) {
        Log.e(e.toString());
        Crashlytics.logException(e);
    }

    public static void logEvent(String event) {
        Log.e("log_event " + event);
        Crashlytics.log("log_event " + event);
    }

    /**
     * The two strings are joined with no separator between them.
     */
    public static void logText(String event, String text) {
        String value = event + text;
        Log.e(value);
        Crashlytics.log(value);
    }
}
