/*
 * log only writes to Android's log, unlike Crashlytics, which also keeps the line for the next
 * crash report.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves: log writes the
 * message to Android's log instead of sending it to a reporting service.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
