package ie.velvinor.delphinus.net.model;

import java.util.List;

/**
 * One transaction of trip points as the server holds it for a trip.
 */
public class Ping {
    private String tripId;
    private String transId;
    private List<TripPoint> tripPoints;

    public String getTripId() {
        return tripId;
    }

    public String getTransId() {
        return transId;
    }

    public List<TripPoint> getTripPoints() {
        return tripPoints;
    }

    @Override
    public String toString() {
        return "Ping{" +
                "tripId='" + tripId + '\'' +
                ", transId='" + transId + '\'' +
                ", tripPoints=" + tripPoints +
                '}';
    }
}
