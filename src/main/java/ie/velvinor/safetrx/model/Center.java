package ie.velvinor.safetrx.model;

import java.io.Serializable;

/**
 * The centre and radius of a geofenced broadcast. Serializable because it travels inside a
 * broadcast in an Intent.
 */
public class Center implements Serializable {

    private double latitude;
    private double longitude;
    private double radius;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
