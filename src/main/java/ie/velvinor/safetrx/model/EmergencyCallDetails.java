/*
 * Holds three titled phone entries: primary emergency, secondary emergency and assistance. Each
 * has a title, a message and a number, and the class also carries a neighbour-help flag.
 * fromResources fills all three entries from Android string resources, mapping the land emergency
 * strings to the primary slot and the water emergency strings to the secondary slot.
 * hasActiveNumbers tells callers whether a dialable number is present, looking only at the primary
 * emergency and assistance numbers.
 */
package ie.velvinor.safetrx.model;

import android.content.Context;

import safetrx.R;

/**
 * Model class for summary details of
 * emergency phone numbers
 */
public class EmergencyCallDetails {

    private String assistanceCallMessage;
    private String assistanceCallNumber;
    private String assistanceCallTitle;
    private String emergencyCallMessage;
    private String emergencyCallNumber;
    private String emergencyCallTitle;
    private String secondaryEmergencyCallMessage;
    private String secondaryEmergencyCallNumber;
    private String secondaryEmergencyCallTitle;

    /**
     * Boxed Boolean, so it is null until a value is set; fromResources stores false here.
     */
    private Boolean hasNeighbourHelp;

    public String getAssistanceCallMessage() {
        return assistanceCallMessage;
    }

    public void setAssistanceCallMessage(String assistanceCallMessage) {
        this.assistanceCallMessage = assistanceCallMessage;
    }

    public String getAssistanceCallNumber() {
        return assistanceCallNumber;
    }

    public void setAssistanceCallNumber(String assistanceCallNumber) {
        this.assistanceCallNumber = assistanceCallNumber;
    }

    public String getAssistanceCallTitle() {
        return assistanceCallTitle;
    }

    public void setAssistanceCallTitle(String assistanceCallTitle) {
        this.assistanceCallTitle = assistanceCallTitle;
    }

    public String getEmergencyCallMessage() {
        return emergencyCallMessage;
    }

    public void setEmergencyCallMessage(String emergencyCallMessage) {
        this.emergencyCallMessage = emergencyCallMessage;
    }

    public String getEmergencyCallNumber() {
        return emergencyCallNumber;
    }

    public void setEmergencyCallNumber(String emergencyCallNumber) {
        this.emergencyCallNumber = emergencyCallNumber;
    }

    public String getEmergencyCallTitle() {
        return emergencyCallTitle;
    }

    public void setEmergencyCallTitle(String emergencyCallTitle) {
        this.emergencyCallTitle = emergencyCallTitle;
    }

    public String getSecondaryEmergencyCallNumber() {
        return secondaryEmergencyCallNumber;
    }

    public void setSecondaryEmergencyCallNumber(String secondaryEmergencyCallNumber) {
        this.secondaryEmergencyCallNumber = secondaryEmergencyCallNumber;
    }

    public String getSecondaryEmergencyCallMessage() {
        return secondaryEmergencyCallMessage;
    }

    public void setSecondaryEmergencyCallMessage(String secondaryEmergencyCallMessage) {
        this.secondaryEmergencyCallMessage = secondaryEmergencyCallMessage;
    }

    public String getSecondaryEmergencyCallTitle() {
        return secondaryEmergencyCallTitle;
    }

    public void setSecondaryEmergencyCallTitle(String secondaryEmergencyCallTitle) {
        this.secondaryEmergencyCallTitle = secondaryEmergencyCallTitle;
    }

    /**
     * Parsed as (emergency present) OR (assistance present), since && binds tighter than ||. A
     * number counts as present when it is non-null and trims to at least one character. For
     * example, emergency "  " and assistance "112" gives true, because "112" trims to length 3.
     * The secondary number is never consulted, so details with only a secondary number report
     * false.
     */
    public boolean hasActiveNumbers() {
        return this.getEmergencyCallNumber() != null && this.getEmergencyCallNumber().trim().length() > 0
                || this.getAssistanceCallNumber() != null && this.getAssistanceCallNumber().trim().length() > 0;
    }

    public void setHasNeighbourHelp(Boolean hasNeighbourHelp) {
        this.hasNeighbourHelp = hasNeighbourHelp;
    }

    /**
     * Unboxes the stored Boolean, so the value must have been set before this is called. Instances
     * built by fromResources hold false.
     */
    public boolean hasNeighbourHelp() {
        return hasNeighbourHelp;
    }

    /**
     * Builds a default instance from the given Context's string resources, so every text and
     * number comes from the resource set that Context resolves.
     */
    public static EmergencyCallDetails fromResources(Context context) {
        EmergencyCallDetails emergencyCallDetails = new EmergencyCallDetails();

        emergencyCallDetails.setEmergencyCallTitle(context.getString(R.string.land_emergencycall_title));
        emergencyCallDetails.setEmergencyCallMessage(context.getString(R.string.land_emergencycall_message));
        emergencyCallDetails.setEmergencyCallNumber(context.getString(R.string.land_emergencycall_number));

        // Water emergency strings go to the secondary slot, while the land strings above fill the
        // primary slot.
        emergencyCallDetails.setSecondaryEmergencyCallTitle(context.getString(R.string.water_emergencycall_title));
        emergencyCallDetails.setSecondaryEmergencyCallMessage(context.getString(R.string.water_emergencycall_message));
        emergencyCallDetails.setSecondaryEmergencyCallNumber(context.getString(R.string.water_emergencycall_number));

        emergencyCallDetails.setAssistanceCallTitle(context.getString(R.string.assistance_title));
        emergencyCallDetails.setAssistanceCallMessage(context.getString(R.string.assistance_message));
        emergencyCallDetails.setAssistanceCallNumber(context.getString(R.string.assistance_number));

        // Set explicitly so that hasNeighbourHelp has a non-null Boolean to unbox.
        emergencyCallDetails.setHasNeighbourHelp(false);

        return emergencyCallDetails;
    }
}
