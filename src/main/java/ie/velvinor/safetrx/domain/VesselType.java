package ie.velvinor.safetrx.domain;

import java.util.List;

/**
 * A vessel type with the activities that can be chosen for it.
 */
public class VesselType {

    private String type;
    private List<Activity> activities;

    public String getType() {
        return type;
    }

    public List<Activity> getActivities() {
        return activities;
    }
}
