/*
 * The outer class only holds ServerSignupRequest, whose three private fields Jackson writes under
 * the name, email and password keys. The nested class is static, so it can be built without an
 * outer instance.
 */
package co.calrotor.app.module.register;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SignupRequest {

    /**
     * Body of the sign-up call.
     */
    public static class ServerSignupRequest {

        @JsonProperty("name")
        private String name;

        @JsonProperty("email")
        private String email;

        @JsonProperty("password")
        private String password;

        public ServerSignupRequest(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }
}
