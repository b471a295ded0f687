/*
 * Describes one vessel, its identity, markings, colours and safety gear, as a Gson-mapped record
 * made mostly of strings and flags. equals and hashCode use craftId and name together, while
 * sorting compares names alone through a locale collator. The nested Radio and EmergencyBeacon
 * enums turn a pair of flags into one constant name or null, matching the String type of the radio
 * and emergencyBeacon fields.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import java.text.Collator;

public class Vessel implements Comparable<Vessel> {

    @SerializedName("craftType")
    private String craftType;

    @SerializedName("craftId")
    private String craftId;

    @SerializedName("referenceId")
    private String referenceId;

    private String mmsi;

    @SerializedName("name")
    private String name;

    @SerializedName("registrationNumber")
    private String registrationNumber;

    @SerializedName("sailNumber")
    private String sailNumber;

    @SerializedName("callSign")
    private String callSign;

    @SerializedName("homePort")
    private String homePort;

    @SerializedName("distinctiveMarks")
    private String distinctiveMarks;

    @SerializedName("hullColour")
    private String hullColour;

    @SerializedName("topSideColour")
    private String topSideColour;

    @SerializedName("bottomColour")
    private String bottomColour;

    @SerializedName("description")
    private String description;

    @SerializedName("liferafts")
    private int liferafts;

    @SerializedName("hasEngine")
    private boolean hasEngine;

    @SerializedName("hasEpirb")
    private boolean hasEpirb;

    private boolean hasChecklist;

    @SerializedName("epirb")
    private String epirb;

    @SerializedName("hasFlares")
    private boolean hasFlares;

    @SerializedName("safetyEquipment")
    private String safetyEquipment;

    @SerializedName("otherSurvivalEquipment")
    private String otherSurvivalEquipment;

    @SerializedName("hasVhf")
    private boolean hasVhf;

    @SerializedName("imagePath")
    private String imagePath;

    @SerializedName("radioEquipment")
    private String radioEquipment;

    private String type;

    private String radio;

    private String emergencyBeacon;

    private Integer yearBuilt;

    /**
     * Two vessels are equal when craftId and name both match, each compared null-safely so two
     * nulls count as a match; every other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Vessel vessel = (Vessel) o;

        if (craftId != null ? !craftId.equals(vessel.craftId) : vessel.craftId != null)
            return false;
        if (name != null ? !name.equals(vessel.name) : vessel.name != null) return false;

        return true;
    }

    /**
     * Uses the same two fields as equals so equal vessels hash alike: 31 * hash(craftId) +
     * hash(name), with null counting as 0, so a vessel with both null hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = craftId != null ? craftId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public String getBottomColour() {
        return bottomColour;
    }

    public void setBottomColour(String bottomColour) {
        this.bottomColour = bottomColour;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public String getCraftId() {
        return craftId;
    }

    public void setCraftId(String craftId) {
        this.craftId = craftId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDistinctiveMarks() {
        return distinctiveMarks;
    }

    public void setDistinctiveMarks(String distinctiveMarks) {
        this.distinctiveMarks = distinctiveMarks;
    }

    /**
     * Setter and getter share the name hasEngine and differ only by parameter, as hasEpirb,
     * hasFlares and hasVhf do; JavaBeans introspection, which looks for get, is and set prefixes,
     * does not see these as properties.
     */
    public void hasEngine(boolean hasEngine) {
        this.hasEngine = hasEngine;
    }

    public boolean hasEngine() {
        return hasEngine;
    }

    public String getEpirb() {
        return epirb;
    }

    public void setEpirb(String epirb) {
        this.epirb = epirb;
    }

    public String getHomePort() {
        return homePort;
    }

    public void setHomePort(String homePort) {
        this.homePort = homePort;
    }

    public String getHullColour() {
        return hullColour;
    }

    public void setHullColour(String hullColour) {
        this.hullColour = hullColour;
    }

    public int getLiferafts() {
        return liferafts;
    }

    public void setLiferafts(int liferafts) {
        this.liferafts = liferafts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOtherSurvivalEquipment() {
        return otherSurvivalEquipment;
    }

    public void setOtherSurvivalEquipment(String otherSurvivalEquipment) {
        this.otherSurvivalEquipment = otherSurvivalEquipment;
    }

    public String getRadioEquipment() {
        return radioEquipment;
    }

    public void setRadioEquipment(String radioEquipment) {
        this.radioEquipment = radioEquipment;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getSafetyEquipment() {
        return safetyEquipment;
    }

    public void setSafetyEquipment(String safetyEquipment) {
        this.safetyEquipment = safetyEquipment;
    }

    public String getSailNumber() {
        return sailNumber;
    }

    public void setSailNumber(String sailNumber) {
        this.sailNumber = sailNumber;
    }

    public String getTopSideColour() {
        return topSideColour;
    }

    public void setTopSideColour(String topSideColour) {
        this.topSideColour = topSideColour;
    }

    public String getCraftType() {
        return craftType;
    }

    public void setCraftType(String craftType) {
        this.craftType = craftType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public boolean hasEpirb() {
        return hasEpirb;
    }

    public void hasEpirb(boolean hasEpirb) {
        this.hasEpirb = hasEpirb;
    }

    public boolean hasFlares() {
        return hasFlares;
    }

    public void hasFlares(boolean hasFlares) {
        this.hasFlares = hasFlares;
    }

    public boolean hasVhf() {
        return hasVhf;
    }

    public void hasVhf(boolean hasVhf) {
        this.hasVhf = hasVhf;
    }


    public String getRadio() {
        return radio;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public String getEmergencyBeacon() {
        return emergencyBeacon;
    }

    public void setEmergencyBeacon(String emergencyBeacon) {
        this.emergencyBeacon = emergencyBeacon;
    }

    /**
     * Returns null until setYearBuilt has parsed a number, so unboxing the result into an int can
     * throw NullPointerException.
     */
    public Integer getYearBuilt() {
        return yearBuilt;
    }

    /**
     * Parses the text: "1998" stores 1998, while null, "", " 1998" or "abc" make Integer.parseInt
     * throw NumberFormatException, which leaves the earlier value in place.
     */
    public void setYearBuilt(String yearBuilt) {
        try {
            this.yearBuilt = Integer.parseInt(yearBuilt);
        } catch (NumberFormatException ex) {
            // not a number: keep the previous value
        }
    }

    public String getMmsi() {
        return mmsi;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public boolean hasChecklist() {
        return hasChecklist;
    }

    public void setHasChecklist(boolean hasChecklist) {
        this.hasChecklist = hasChecklist;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public enum Radio {
        VHF,
        VHF_DSC;

        /**
         * Picks one constant name from two flags, with VHF first: (true, true) gives "VHF",
         * (false, true) gives "VHF_DSC" and (false, false) gives null. It overloads, and does not
         * replace, the enum's built-in valueOf(String).
         */
        public static String valueOf(boolean vhf, boolean vhfDsc) {
            if (vhf)
                return VHF.name();
            if (vhfDsc)
                return VHF_DSC.name();
            return null;
        }
    }

    public enum EmergencyBeacon {
        PLB,
        EPIRB;

        /**
         * Follows the same rule as Radio.valueOf: PLB wins when both flags are true, and null
         * comes back when neither is.
         */
        public static String valueOf(boolean plb, boolean epirb) {
            if (plb)
                return PLB.name();
            if (epirb)
                return EPIRB.name();
            return null;
        }
    }

    /**
     * Orders by name only, using a Collator for the default locale at SECONDARY strength, so case
     * is ignored but accents count: "boat" and "Boat" compare as 0, "cafe" and "café" do not.
     * Vessels with equal names but different craftId compare as 0 although equals is false.
     */
    @Override
    public int compareTo(Vessel another) {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        return collator.compare(getName(), another.getName());
    }

}
