/*
 * Sign-up reply that Jackson fills from the status and message keys; either getter returns null
 * when its key is absent.
 */
package co.calrotor.app.module.register;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SignupResponse {

    @JsonProperty("status")
    private String status;

    @JsonProperty("message")
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
