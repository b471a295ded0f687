/*
 * Filled through setters, and only horizontalAccuracy can be read back. Accuracy is kept as a
 * String here, not a number.
 */
package ie.velvinor.safetrx.model;

/**
 * A position the user shares: who, where ({latitude, longitude}), when, and how accurate.
 */
public class SharePointRequest {

    private String firstName;
    private String lastName;
    private String dateTime;
    private float[] position;
    private String horizontalAccuracy;

    public SharePointRequest() {
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The array is stored as passed, not copied. Later changes the caller makes to it show up in
     * the request, and neither its length nor its order is checked.
     */
    public void setPosition(float[] position) {
        this.position = position;
    }

    public String getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }
}
