/*
 * Login call body; Jackson writes the two private fields under the "email" and "password" keys
 * given by @JsonProperty.
 */
package co.calrotor.app.module.login.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginRequest {

    @JsonProperty("email")
    private String email;

    @JsonProperty("password")
    private String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
