/*
 * Holds the result of a trip sync: ids of trips to delete, full trip details to add, the vessel
 * list, and a count of trips remaining. The class has only accessors and a toString.
 */
package ie.velvinor.delphinus.net.model;

import java.util.List;

public class SyncTripsResponse {
    private List<String> tripsToDelete;
    private List<TripDetailsResponse> tripsToAdd;
    private List<Vessel> vessels;
    /**
     * A primitive int, so it reads 0 when the count was never set.
     */
    private int tripsRemaining;

    public List<String> getTripsToDelete() {
        return tripsToDelete;
    }

    public void setTripsToDelete(List<String> tripsToDelete) {
        this.tripsToDelete = tripsToDelete;
    }

    public List<TripDetailsResponse> getTripsToAdd() {
        return tripsToAdd;
    }

    public void setTripsToAdd(List<TripDetailsResponse> tripsToAdd) {
        this.tripsToAdd = tripsToAdd;
    }

    public List<Vessel> getVessels() {
        return vessels;
    }

    public void setVessels(List<Vessel> vessels) {
        this.vessels = vessels;
    }

    public int getTripsRemaining() {
        return tripsRemaining;
    }

    public void setTripsRemaining(int tripsRemaining) {
        this.tripsRemaining = tripsRemaining;
    }

    @Override
    public String toString() {
        // The count is printed under the label tripsRemainings, which differs from the field name,
        // so any text matching on this output must use that spelling.
        return "SyncTripsResponse{" +
                "tripsToDelete=" + tripsToDelete +
                ", tripsToAdd=" + tripsToAdd +
                ", vessels=" + vessels +
                ", tripsRemainings=" + tripsRemaining +
                '}';
    }
}
