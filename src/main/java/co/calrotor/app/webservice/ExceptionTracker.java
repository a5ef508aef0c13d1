/*
 * Logs an exception at error level with its stack trace, a missing message written as the text
 * "null".
 */
package co.calrotor.app.webservice;

import android.util.Log;

public class ExceptionTracker {

    private static final String TAG = "ExceptionTracker";

    public static void track(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
