package ie.velvinor.delphinus.net.model;

import java.util.List;

/**
 * A trip to add on the device, with its pings.
 */
public class TripDetailsResponse {
    private Trip trip;
    private List<Ping> pings;

    public Trip getTrip() {
        return trip;
    }

    public List<Ping> getPings() {
        return pings;
    }

    @Override
    public String toString() {
        return "TripDetailsResponse{" +
                "trip=" + trip +
                ", pings=" + pings +
                '}';
    }
}
