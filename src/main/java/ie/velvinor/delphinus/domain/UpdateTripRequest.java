/*
 * Gathers the values for updating one trip, identified by tripId and userId: an ETA, a destination
 * and a waypoint as TripPoint objects, and counts of adult and child souls. Objects left unset
 * stay null and counts left unset stay 0, so an unset count and an explicit zero look the same
 * here. Every field is reached through a plain getter and setter with no checks.
 */
package ie.velvinor.delphinus.domain;

public class UpdateTripRequest {

    private String tripId;

    private String userId;

    private ETA eta;

    private TripPoint destination;

    private int adultSouls;

    private int childSouls;

    private TripPoint waypoint;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ETA getEta() {
        return eta;
    }

    public void setEta(ETA eta) {
        this.eta = eta;
    }

    public TripPoint getDestination() {
        return destination;
    }

    public void setDestination(TripPoint destination) {
        this.destination = destination;
    }

    public int getAdultSouls() {
        return adultSouls;
    }

    public void setAdultSouls(int adultSouls) {
        this.adultSouls = adultSouls;
    }

    public int getChildSouls() {
        return childSouls;
    }

    public void setChildSouls(int childSouls) {
        this.childSouls = childSouls;
    }

    public TripPoint getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(TripPoint waypoint) {
        this.waypoint = waypoint;
    }
}
