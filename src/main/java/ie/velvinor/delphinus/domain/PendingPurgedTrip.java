package ie.velvinor.delphinus.domain;

/**
 * A trip purged from the device whose closing the server has not yet confirmed.
 */
public class PendingPurgedTrip {

    private String tripId;
    private String userId;

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
