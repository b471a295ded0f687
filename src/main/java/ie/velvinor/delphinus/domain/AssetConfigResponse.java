/*
 * Carries the self-test expiry length in minutes, held as text, built empty and then filled
 * through its setter.
 */
package ie.velvinor.delphinus.domain;

public class AssetConfigResponse {

    private String selfTestExpiryMinutes;

    public AssetConfigResponse() {

    }

    public String getSelfTestExpiryMinutes() {
        return selfTestExpiryMinutes;
    }

    public void setSelfTestExpiryMinutes(String selfTestExpiryMinutes) {
        this.selfTestExpiryMinutes = selfTestExpiryMinutes;
    }
}
