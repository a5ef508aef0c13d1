/*
 * Jackson fills the private fields from the status, message and user_id keys, which maps the
 * snake_case key onto userId. A missing key leaves its getter returning null.
 */
package co.calrotor.app.module.login.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Login reply; userId is the id that the lock list and update calls take.
 */
public class LoginResponse {

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    @JsonProperty("user_id")
    private String userId;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }
}
