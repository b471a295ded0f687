package ie.velvinor.delphinus.net.model;

/**
 * A trip's status as the server names it. getStatus() gives the value the device stores for it.
 */
public enum TripStatus {
    PENDING("pending"),
    ACTIVE("active"),
    PENDING_CLOSE("pending_close"),
    CLOSED("closed"),
    TRACKING("tracking"),
    SUSPENDED("suspended"),
    EMERGENCY_TRIP("emergency_trip");

    private final String status;

    TripStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
