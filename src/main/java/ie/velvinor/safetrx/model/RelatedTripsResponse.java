package ie.velvinor.safetrx.model;

import java.util.List;

/**
 * Response model holding a list of related trips
 */
public class RelatedTripsResponse {
    /**
     * Null until set. Each entry holds a member's name, trip, last location and alert state.
     */
    private List<GroupActivityResponse> relatedTrips;

    public List<GroupActivityResponse> getRelatedTrips() {
        return relatedTrips;
    }

    public void setRelatedTrips(List<GroupActivityResponse> relatedTrips) {
        this.relatedTrips = relatedTrips;
    }
}
