package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Trip {
    /**
     * protected, like tripId and clientVersion, so subclasses can read these fields directly.
     */
    protected String _id;
    protected String tripId;
    protected String clientVersion;
    private String lastUpdated;
    private String startDateTime;
    private String completionDateTime;
    private List<ETA> etas;
    private TripPoint startPoint;
    private List<TripPoint> waypoints;
    private List<TripPoint> destinationPoints;
    private String vesselName;
    private String vesselReferenceId;
    /**
     * adultSouls and childSouls become strings in the domain Trip through String.valueOf, so 2
     * becomes "2".
     */
    private int adultSouls;
    private int childSouls;
    private TripStatus status;
    private String userId;
    /**
     * Read only in the SAILING branch, where it becomes the domain trip's type.
     */
    private String activity;
    /**
     * Optional; when present it is converted into a new DeviceDiagnostics for the domain trip.
     */
    private ClientDevice clientDevice;
    private TripMode mode;
    private String token;
    private VesselChecklist vesselChecklist;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getCompletionDateTime() {
        return completionDateTime;
    }

    public void setCompletionDateTime(String completionDateTime) {
        this.completionDateTime = completionDateTime;
    }

    public List<ETA> getEtas() {
        return etas;
    }

    public void setEtas(List<ETA> etas) {
        this.etas = etas;
    }

    public TripPoint getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(TripPoint startPoint) {
        this.startPoint = startPoint;
    }

    public List<TripPoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<TripPoint> waypoints) {
        this.waypoints = waypoints;
    }

    public List<TripPoint> getDestinationPoints() {
        return destinationPoints;
    }

    public void setDestinationPoints(List<TripPoint> destinationPoints) {
        this.destinationPoints = destinationPoints;
    }

    public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    public String getVesselReferenceId() {
        return vesselReferenceId;
    }

    public void setVesselReferenceId(String vesselReferenceId) {
        this.vesselReferenceId = vesselReferenceId;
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

    public TripStatus getStatus() {
        return status;
    }

    public void setStatus(TripStatus status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public ClientDevice getClientDevice() {
        return clientDevice;
    }

    public void setClientDevice(ClientDevice clientDevice) {
        this.clientDevice = clientDevice;
    }

    public TripMode getMode() {
        return mode;
    }

    public void setMode(TripMode mode) {
        this.mode = mode;
    }

    public VesselChecklist getVesselChecklist() {
        return vesselChecklist;
    }

    public void setVesselChecklist(VesselChecklist vesselChecklist) {
        this.vesselChecklist = vesselChecklist;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public BaseTrip toDomainTrip() {
        BaseTrip tripDomain;
        // Enum constants are compared by identity, so only SAILING enters this branch and
        // PERFORMANCE takes the else branch.
        if (mode == TripMode.SAILING) {
            tripDomain = new ie.velvinor.delphinus.domain.Trip();

            // A missing activity is stored as the type NO_ACTIVITY, so the sailing domain trip
            // always gets a non-null type.
            String activity = getActivity();
            if (activity == null) {
                ((ie.velvinor.delphinus.domain.Trip) tripDomain).setType("NO_ACTIVITY");
            } else {
                ((ie.velvinor.delphinus.domain.Trip) tripDomain).setType(activity);
            }

            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setEtas(convertETAsToDomain(etas));
            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setStartPoint(startPoint.toDomainTripPoint());
            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setWaypoints(convertTripPointsToDomain(waypoints));
            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setDestinationPoints(convertTripPointsToDomain(destinationPoints));
            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setAdultSouls(String.valueOf(adultSouls));
            ((ie.velvinor.delphinus.domain.Trip) tripDomain).setChildSouls(String.valueOf(childSouls));

            // The checklist is optional: without one, the domain Trip's checklist keeps whatever
            // value it has after construction.
            if (vesselChecklist != null) {
                ((ie.velvinor.delphinus.domain.Trip) tripDomain).setChecklist(vesselChecklist.toVesselChecklistDomain());
            }
        } else { //Performance Only
            // Times are stored here as epoch milliseconds, and again below as the raw strings
            // through setStartDateTime and setEndDateTime.
            tripDomain = PerformanceTrip.newInstance();

            ((PerformanceTrip) tripDomain).setStartTime(convertToMillis(startDateTime));
            ((PerformanceTrip) tripDomain).setEndTime(convertToMillis(completionDateTime));
            ((PerformanceTrip) tripDomain).setClientVersion(clientVersion);
        }

        // From here on, the setters apply to both branches on the BaseTrip, after the
        // mode-specific fields are set.
        tripDomain.set_id(_id);
        tripDomain.setTripId(tripId);

        if (clientDevice != null) {
            tripDomain.setClientDevice(clientDevice.toDeviceDiagnostics());
        }
        // Set for every mode, so sailing trips also receive the client version.
        tripDomain.setClientVersion(clientVersion);

        tripDomain.setStartDateTime(startDateTime);
        tripDomain.setEndDateTime(completionDateTime);
        tripDomain.setVesselName(vesselName);
        tripDomain.setVesselReferenceId(vesselReferenceId);
        tripDomain.setStatus(status.getStatus());
        tripDomain.setUserId(userId);
        tripDomain.setMode(convertTripModeToDomain(mode));
        tripDomain.setTripToken(token);
        return tripDomain;
    }

    /**
     * Parses with the formatter from DateTimeFormatter.getSimpleDateFormatter(). A null or
     * unparseable string gives 0, so callers cannot tell a missing time from one exactly at the
     * epoch.
     */
    private long convertToMillis(String dateTime) {
        if (dateTime == null) {
            return 0L;
        }
        try {
            return DateTimeFormatter.getSimpleDateFormatter().parse(dateTime).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * A null list yields an empty list; each ETA is rebuilt from its getDateTime and
     * getCreateDateTime values, keeping order.
     */
    private static List<ie.velvinor.delphinus.domain.ETA> convertETAsToDomain(List<ETA> etas) {
        List<ie.velvinor.delphinus.domain.ETA> domains = new ArrayList<>();
        if (etas != null) {
            for (ETA eta : etas) {
                domains.add(new ie.velvinor.delphinus.domain.ETA(eta.getDateTime(), eta.getCreateDateTime()));
            }
        }
        return domains;
    }

    private static List<ie.velvinor.delphinus.domain.TripPoint> convertTripPointsToDomain(List<TripPoint> tripPoints) {
        List<ie.velvinor.delphinus.domain.TripPoint> domains = new ArrayList<>();
        if (tripPoints != null) {
            for (TripPoint tripPoint : tripPoints) {
                domains.add(tripPoint.toDomainTripPoint());
            }
        }
        return domains;
    }

    /**
     * A null tripMode makes the switch throw NullPointerException before any case is checked.
     */
    private static ie.velvinor.delphinus.domain.TripMode convertTripModeToDomain(TripMode tripMode){
        switch (tripMode) {
            case SAILING:
                return ie.velvinor.delphinus.domain.TripMode.SAILING;
            case PERFORMANCE:
                return ie.velvinor.delphinus.domain.TripMode.PERFORMANCE;
            default:
                throw new IllegalStateException("Trip mode must be either Sailing Plan or Tracking-Only");
        }
    }

    @Override
    public String toString() {
        // Prints nested lists and objects through their own toString, and wraps status in quotes
        // as its enum name.
        return "Trip{" +
                "_id='" + _id + '\'' +
                ", tripId='" + tripId + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", startDateTime='" + startDateTime + '\'' +
                ", completionDateTime='" + completionDateTime + '\'' +
                ", etas=" + etas +
                ", startPoint=" + startPoint +
                ", waypoints=" + waypoints +
                ", destinationPoints=" + destinationPoints +
                ", vesselName='" + vesselName + '\'' +
                ", vesselReferenceId='" + vesselReferenceId + '\'' +
                ", adultSouls=" + adultSouls +
                ", childSouls=" + childSouls +
                ", status='" + status + '\'' +
                ", userId='" + userId + '\'' +
                ", activity='" + activity + '\'' +
                ", clientDevice=" + clientDevice +
                ", mode=" + mode +
                ", vesselChecklist=" + vesselChecklist +
                ", token='" + token + '\'' +
                '}';
    }
}
