/*
 * Jackson-mapped Android section of a version check: the version string and whether updating to it
 * is mandatory.
 */
package co.calrotor.app.module;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Android {

    /**
     * A primitive boolean, so it reads false when the JSON omits mandatory_update.
     */
    @JsonProperty("mandatory_update")
    private boolean mandatoryUpdate;

    @JsonProperty("version")
    private String version;

    public void setMandatoryUpdate(boolean mandatoryUpdate) {
        this.mandatoryUpdate = mandatoryUpdate;
    }

    public boolean isMandatoryUpdate(){
        return mandatoryUpdate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion(){
        return version;
    }

    @Override
    public String toString() {
        return "Android{" +
                "mandatory_update = '" + mandatoryUpdate + '\'' +
                ",version = '" + version + '\'' +
                "}";
    }
}
