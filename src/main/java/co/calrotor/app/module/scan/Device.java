/*
 * Jackson maps the status, message and data keys onto this reply. Callers compare status to
 * success ignoring case. getData returns null when the reply has no data key.
 */
package co.calrotor.app.module.scan;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reply of the lock list and lock update calls; data holds the user's locks in a list reply.
 */
public class Device {

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("data")
    private List<DataItem> data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<DataItem> getData() {
        return data;
    }
}
