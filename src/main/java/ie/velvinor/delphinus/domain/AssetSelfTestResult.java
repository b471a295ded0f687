package ie.velvinor.delphinus.domain;

import java.io.Serializable;

/**
 * Where and when an asset last reported a self test. Serializable because it is held by an Asset.
 */
public class AssetSelfTestResult implements Serializable {

    private Double latitude;
    private Double longitude;
    private String time;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }
}
