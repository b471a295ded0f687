package ie.velvinor.delphinus.domain;

import java.util.List;

/**
 * The ids of the trips held on the device, sent so the server can say which to delete and which
 * to add.
 */
public class TripSyncRequest {

    private List<String> tripIds;

    public TripSyncRequest(List<String> tripIds) {
        this.tripIds = tripIds;
    }
}
