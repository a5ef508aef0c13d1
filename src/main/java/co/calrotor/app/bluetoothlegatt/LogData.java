/*
 * A Jackson-mapped record of one lock reading, serialized under short or snake-case JSON keys. It
 * holds the lock id, a lock flag or a battery level, a location and a timestamp. Callers here set
 * either flag or battery, never both, and leave the other null.
 */
package co.calrotor.app.bluetoothlegatt;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LogData {

    @JsonProperty("battery")
    private String battery;

    @JsonProperty("lock_id")
    private String lockId;

    @JsonProperty("flag")
    private String flag;

    @JsonProperty("datetime")
    private String dateTime;

    @JsonProperty("latlng")
    private String latLng;

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getBattery() {
        return battery;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getLatLng() {
        return latLng;
    }

    public void setLatLng(String latLng) {
        this.latLng = latLng;
    }

    @Override
    public String toString() {
        return "LogData{" +
                "battery = '" + battery + '\'' +
                ",lock_id = '" + lockId + '\'' +
                ",flag = '" + flag + '\'' +
                ",dateTime = '" + dateTime + '\'' +
                ",latLng = '" + latLng + '\'' +
                "}";
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Returns this so the call can be chained.
     */
    public LogData setDateTime(String dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality considers only the class and lockId, with lockId compared by reference through
        // ==; the other fields are ignored.
        return (obj == this) || ((obj != null) && (obj.getClass() == getClass()) && (lockId == ((LogData)obj).lockId));
    }
}
