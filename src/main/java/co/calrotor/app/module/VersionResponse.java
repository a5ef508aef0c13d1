/*
 * Jackson-mapped version-check reply: a status string, a message string and the nested Android
 * object read from the "android" key, which stays null if that key is absent.
 */
package co.calrotor.app.module;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionResponse {

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("android")
    private Android android;

    public String getStatus(){
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Android getAndroid() {
        return android;
    }

    public void setAndroid(Android android) {
        this.android = android;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
