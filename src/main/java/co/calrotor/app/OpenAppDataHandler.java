/*
 * A single process-wide holder reached through getInstance(). Only the user id goes to a private
 * SharedPreferences file; every other field starts empty again when the process restarts. The
 * screens write the chosen lock and the location. SensorService reads and removes queued records
 * from index 0 of the same list that addServiceData appends to.
 */
package co.calrotor.app;

import android.content.Context;
import android.content.SharedPreferences;

import co.calrotor.app.bluetoothlegatt.LogData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the screens share: the logged-in user (kept in SharedPreferences, so it outlives a
 * restart), the chosen lock, the last location and the records queued for SensorService.
 */
public class OpenAppDataHandler {

    private static final String PREFERENCES = "open_app";
    private static final String KEY_USER_ID = "user_id";

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static OpenAppDataHandler sOpenAppDataHandler = new OpenAppDataHandler();

    private String mDeviceId;
    private String mDeviceName;
    private String mDeviceAddress;
    private String mLocation;
    private boolean mServiceStarted;
    /**
     * The synchronized wrapper locks each call on its own, so a caller's isEmpty check followed by
     * get(0) is two separate steps, not one atomic step.
     */
    private final List<LogData> mServiceData = Collections.synchronizedList(new ArrayList<LogData>());

    public static OpenAppDataHandler getInstance() {
        return sOpenAppDataHandler;
    }

    private SharedPreferences getPreferences() {
        // Depends on OpenApp.onCreate having set the application instance; a call before that
        // throws NullPointerException.
        return OpenApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return getPreferences().getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        // apply() writes to disk in the background, but later getUserId calls in the same process
        // already see the new value.
        getPreferences().edit().putString(KEY_USER_ID, userId).apply();
    }

    public boolean isLoggedInUser() {
        // Passing null to setUserId removes the key, which makes this false again.
        return getUserId() != null;
    }

    /**
     * Held in memory only; DeviceScanActivity passes the address upper-cased.
     */
    public void setDevice(String deviceId, String deviceName, String deviceAddress) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * "lat,lng", or null while no location is known.
     */
    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public boolean isServiceStarted() {
        return mServiceStarted;
    }

    public void setServiceStarted(boolean serviceStarted) {
        mServiceStarted = serviceStarted;
    }

    public void addServiceData(LogData data) {
        mServiceData.add(data);
    }

    /**
     * The queue itself, oldest record first.
     */
    public List<LogData> getServiceData() {
        return mServiceData;
    }
}
