/*
 * A mutable holder that callers fill through setters. It has no getters and no validation, and
 * every setter stores its argument unchanged. A field that is never set stays null for object
 * types and zero for the number types. So an accuracy, heading, battery or signal strength that
 * was never supplied cannot be told apart from a real reported zero. The position is a Loc with
 * its own timestamp string, and the format of that string is whatever the caller supplies.
 */
package ie.velvinor.safetrx.model;

/**
 * Report of an emergency (or assistance) call made while no trip was running, with where the
 * phone was and the state of the device.
 */
public class OutOfTripEmergencyCall {

    private String userId;
    private String type;
    private String numberDialled;
    private Loc location;
    private String locationDateTime;
    private float horizontalAccuracy;
    private float heading;
    private float battery;
    private String network;
    private int signalStrength;
    private String appVersion;

    public OutOfTripEmergencyCall() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumberDialled(String numberDialled) {
        this.numberDialled = numberDialled;
    }

    public void setLocation(Loc location) {
        this.location = location;
    }

    public void setLocationDateTime(String locationDateTime) {
        this.locationDateTime = locationDateTime;
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
