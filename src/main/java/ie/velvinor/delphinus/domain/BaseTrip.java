/*
 * Abstract base holding the data every trip shares: ids, user and vessel, start and end times as
 * text, client version and device diagnostics, emergency numbers, mode, status and a trip token.
 * It has no behaviour beyond accessors. Most fields are protected so subclasses can read and set
 * them directly, while emergencyNumbers, mode and tripToken are private and reachable only through
 * their accessors.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.util.List;

public abstract class BaseTrip {

    protected String _id;

    protected String tripId;

    protected String userId;

    protected String vesselName;

    protected String vesselReferenceId;

    /**
     * Start and end times are stored as unparsed strings; nothing here checks their format or that
     * the end follows the start.
     */
    protected String startDateTime;

    protected String endDateTime;

    protected String clientVersion;

    protected DeviceDiagnostics clientDevice;

    private List<EmergencyNumberResponse> emergencyNumbers;

    /**
     * status is free text; no method here limits the values it may take.
     */
    protected String status;

    private TripMode mode;

    private String tripToken;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getVesselReferenceId() {
        return vesselReferenceId;
    }

    public void setVesselReferenceId(String vesselReferenceId) {
        this.vesselReferenceId = vesselReferenceId;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public DeviceDiagnostics getClientDevice() {
        return clientDevice;
    }

    public void setClientDevice(DeviceDiagnostics clientDevice) {
        this.clientDevice = clientDevice;
    }

    /**
     * getDiagnostics and setDiagnostics are second names for clientDevice, so both pairs read and
     * write the same object.
     */
    public DeviceDiagnostics getDiagnostics() {
        return clientDevice;
    }

    public void setDiagnostics(DeviceDiagnostics clientDevice) {
        this.clientDevice = clientDevice;
    }

    /**
     * Stores the given list reference itself, so later changes to the caller's list show through
     * getEmergencyNumbers.
     */
    public void setEmergencyNumbers(List<EmergencyNumberResponse> emergencyNumbers) {
        this.emergencyNumbers = emergencyNumbers;
    }

    public List<EmergencyNumberResponse> getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public TripMode getMode() {
        return mode;
    }

    public void setMode(TripMode mode) {
        this.mode = mode;
    }

    public String getTripToken() {
        return tripToken;
    }

    public void setTripToken(String tripToken) {
        this.tripToken = tripToken;
    }

}
