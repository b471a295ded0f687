/*
 * Carries the editable details of a vessel or vehicle for an update, such as colours,
 * registration, radio and beacon identifiers and on-board equipment flags. The constructor is
 * private, so code outside the class gets an instance only from from(Transport), which copies
 * every field from an existing Transport. Callers then change individual values through the
 * setters before handing the object to UpdateTransportTask, which passes it to the service client.
 * Each has-flag is stored apart from its matching identifier, such as hasPlb and plbId, and
 * nothing here keeps the two consistent.
 */
package ie.velvinor.safetrx.model;

import ie.velvinor.delphinus.domain.Transport;

public class UpdateTransportRequest {

    private String referenceId;
    private String name;
    /**
     * Copied unchanged from Transport.getType() and passed on as the same int; no check limits its
     * range, and a fresh instance holds 0 until from sets it.
     */
    private int type;
    private String boardColour;
    private String mmsi;
    private String imagePath;
    private String sailColour;
    private String vehicleRegistration;
    private String vehicleMake;
    private String vehicleModel;
    private String vehicleColour;
    private String vhfCallSign;
    private String plbId;
    private String epirbId;
    private String satNumber;

    /**
     * The eight equipment flags default to false, but from always overwrites them with the
     * Transport's values, so a request never keeps these defaults.
     */
    private boolean hasVhf;
    private boolean hasDSCVhf;
    private boolean hasHandheldVhf;
    private boolean hasHandheldDSCVhf;
    private boolean hasPlb;
    private boolean hasEpirb;
    private boolean hasSatNumber;
    private boolean hasAis;
    /**
     * Declared after the flags but copied with the other colours in from; its getter and setter
     * behave the same as the other string fields.
     */
    private String bottomHullColour;

    /**
     * Kept private so that every instance starts as a full copy of a Transport; a caller that
     * changes one field still sends every other field with its current value.
     */
    private UpdateTransportRequest(){}

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public String getSailColour() {
        return sailColour;
    }

    public void setSailColour(String sailColour) {
        this.sailColour = sailColour;
    }

    public String getBottomHullColour() {
        return bottomHullColour;
    }

    public void setBottomHullColour(String bottomHullColour) {
        this.bottomHullColour = bottomHullColour;
    }

    public String getBoardColour() {
        return boardColour;
    }

    public void setBoardColour(String boardColour) {
        this.boardColour = boardColour;
    }

    public String getVehicleRegistration() {
        return vehicleRegistration;
    }

    public void setVehicleRegistration(String vehicleRegistration) {
        this.vehicleRegistration = vehicleRegistration;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getVehicleColour() {
        return vehicleColour;
    }

    public void setVehicleColour(String vehicleColour) {
        this.vehicleColour = vehicleColour;
    }

    public String getVhfCallSign() {
        return vhfCallSign;
    }

    public void setVhfCallSign(String vhfCallSign) {
        this.vhfCallSign = vhfCallSign;
    }

    public String getPlbId() {
        return plbId;
    }

    public void setPlbId(String plbId) {
        this.plbId = plbId;
    }

    public String getEpirbId() {
        return epirbId;
    }

    public void setEpirbId(String epirbId) {
        this.epirbId = epirbId;
    }

    public String getSatNumber() {
        return satNumber;
    }

    public void setSatNumber(String satNumber) {
        this.satNumber = satNumber;
    }

    /**
     * The flag accessors use an is-prefix followed by the field name, giving names such as
     * isHasVhf; renaming a field means renaming its accessor pair to match.
     */
    public boolean isHasVhf() {
        return hasVhf;
    }

    public void setHasVhf(boolean hasVhf) {
        this.hasVhf = hasVhf;
    }

    public boolean isHasDSCVhf() {
        return hasDSCVhf;
    }

    public void setHasDSCVhf(boolean hasDSCVhf) {
        this.hasDSCVhf = hasDSCVhf;
    }

    public boolean isHasHandheldVhf() {
        return hasHandheldVhf;
    }

    public void setHasHandheldVhf(boolean hasHandheldVhf) {
        this.hasHandheldVhf = hasHandheldVhf;
    }

    public boolean isHasHandheldDSCVhf() {
        return hasHandheldDSCVhf;
    }

    public void setHasHandheldDSCVhf(boolean hasHandheldDSCVhf) {
        this.hasHandheldDSCVhf = hasHandheldDSCVhf;
    }

    public boolean isHasPlb() {
        return hasPlb;
    }

    public void setHasPlb(boolean hasPlb) {
        this.hasPlb = hasPlb;
    }

    public boolean isHasEpirb() {
        return hasEpirb;
    }

    public void setHasEpirb(boolean hasEpirb) {
        this.hasEpirb = hasEpirb;
    }

    public boolean isHasSatNumber() {
        return hasSatNumber;
    }

    public void setHasSatNumber(boolean hasSatNumber) {
        this.hasSatNumber = hasSatNumber;
    }

    public boolean isHasAis() {
        return hasAis;
    }

    public void setHasAis(boolean hasAis) {
        this.hasAis = hasAis;
    }

    /**
     * Builds the request by assigning each field straight from the Transport's getters; it does no
     * validation or defaulting. A null transport fails with a NullPointerException at the first
     * getter.
     */
    public static UpdateTransportRequest from(Transport transport){

        UpdateTransportRequest req = new UpdateTransportRequest();
        // Carries the reference of the transport being updated, so the update applies to that
        // existing record.
        req.referenceId = transport.getReferenceId();
        req.name = transport.getName();
        req.type = transport.getType();
        req.boardColour = transport.getBoardColour();
        req.bottomHullColour = transport.getBottomHullColour();
        req.mmsi = transport.getMmsi();
        req.imagePath = transport.getImagePath();
        req.sailColour = transport.getSailColour();
        req.vehicleMake = transport.getVehicleMake();
        req.vehicleModel = transport.getVehicleModel();
        req.vehicleColour = transport.getVehicleColour();
        req.vehicleRegistration = transport.getVehicleRegistration();
        req.vhfCallSign = transport.getVhfCallSign();
        req.plbId = transport.getPlbId();
        req.epirbId = transport.getEpirbId();
        req.satNumber = transport.getSatNumber();

        // Each flag is read through the Transport's is-prefixed getter, one assignment per flag,
        // in a different order from the declarations; all eight are covered.
        req.hasVhf = transport.isHasVhf();
        req.hasDSCVhf = transport.isHasDSCVhf();
        req.hasHandheldVhf = transport.isHasHandheldVhf();
        req.hasHandheldDSCVhf = transport.isHasHandheldDSCVhf();
        req.hasPlb = transport.isHasPlb();
        req.hasAis = transport.isHasAis();
        req.hasEpirb = transport.isHasEpirb();
        req.hasSatNumber = transport.isHasSatNumber();

        return req;

    }
}
