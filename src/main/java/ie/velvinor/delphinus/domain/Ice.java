package ie.velvinor.delphinus.domain;

import java.io.Serializable;

/**
 * An emergency contact (ICE, "in case of emergency"). Serializable because it travels in an Intent
 * to the edit screen. phone holds the country code and the local number joined; the parts are also
 * kept apart for editing, and likewise for the two alternative numbers. relationship is a position
 * in the relationship array. Only active contacts are sent the trip SMS.
 */
public class Ice implements Serializable {

    private String referenceId;
    private String name;
    private String phone;
    private String phoneCountryCode;
    private String phoneWithoutCode;
    private String alternativePhone1;
    private String altPhone1Code;
    private String altPhone1WithoutCode;
    private String alternativePhone2;
    private String altPhone2Code;
    private String altPhone2WithoutCode;
    private String email;
    private int relationship;
    private boolean active;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public void setPhoneCountryCode(String phoneCountryCode) {
        this.phoneCountryCode = phoneCountryCode;
    }

    public String getPhoneWithoutCode() {
        return phoneWithoutCode;
    }

    public void setPhoneWithoutCode(String phoneWithoutCode) {
        this.phoneWithoutCode = phoneWithoutCode;
    }

    public void setAlternativePhone1(String alternativePhone1) {
        this.alternativePhone1 = alternativePhone1;
    }

    public String getAltPhone1Code() {
        return altPhone1Code;
    }

    public void setAltPhone1Code(String altPhone1Code) {
        this.altPhone1Code = altPhone1Code;
    }

    public String getAltPhone1WithoutCode() {
        return altPhone1WithoutCode;
    }

    public void setAltPhone1WithoutCode(String altPhone1WithoutCode) {
        this.altPhone1WithoutCode = altPhone1WithoutCode;
    }

    public void setAlternativePhone2(String alternativePhone2) {
        this.alternativePhone2 = alternativePhone2;
    }

    public String getAltPhone2Code() {
        return altPhone2Code;
    }

    public void setAltPhone2Code(String altPhone2Code) {
        this.altPhone2Code = altPhone2Code;
    }

    public String getAltPhone2WithoutCode() {
        return altPhone2WithoutCode;
    }

    public void setAltPhone2WithoutCode(String altPhone2WithoutCode) {
        this.altPhone2WithoutCode = altPhone2WithoutCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
