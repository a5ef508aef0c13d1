/*
 * Writes events to logcat under one tag. A name passed to trackEventTime is timed until the next
 * track call with that name; that call removes the start time, so a later track logs the bare
 * name.
 */
package co.calrotor.app;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the app's events to the log.
 */
public class OpenAppTrack {

    private static final String TAG = "OpenAppTrack";

    private static OpenAppTrack sOpenAppTrack = new OpenAppTrack();

    /**
     * One start time per name, so timing the same name again restarts it.
     */
    private final Map<String, Long> mEventStarts = new HashMap<>();

    public static OpenAppTrack getInstance() {
        return sOpenAppTrack;
    }

    /**
     * Starts timing the event; the next track of the same name gives the time since.
     */
    public void trackEventTime(String eventName) {
        mEventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    public void track(String eventName) {
        Long start = mEventStarts.remove(eventName);
        // Example: started at 1000 ms of elapsedRealtime and tracked at 1350 ms, this logs "name
        // after 350 ms".
        Log.i(TAG, start == null ? eventName : eventName + " after " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    public void trackEventObject(JSONObject properties, String eventName) {
        Log.i(TAG, eventName + " " + properties);
    }
}
