/*
 * Keeps the member's profile text, consent flags and linked data (features, vessels, emergency
 * contacts, vehicle, credit, viewed message ids) as fields, most behind plain getters and setters.
 * userId, type and features can only be read, credit only written and viewedMessages only grown,
 * so ordinary accessors do not change those. The helper methods at the end derive answers from the
 * fields and treat a null list as empty rather than failing. The password is held beside the
 * profile so RegisterUserRequest.from can copy both in one pass.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.safetrx.model.GenderEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in member as the login call returns it, kept as JSON in the preferences. Also filled
 * by the account screens and copied into RegisterUserRequest and UpdateMemberRequest.
 */
public class User {
    /**
     * Has no setter here, and RegisterUserRequest.from does not copy it.
     */
    private String userId;
    private String username;
    private String password;
    /**
     * Separate from firstName and lastName; getFullUserName ignores it and RegisterUserRequest
     * copies it as it stands.
     */
    private String name;
    private String prefix;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String altPhone;
    private String houseName;
    private String houseNumber;
    private String houseNumberSuffix;
    private String address;
    private String extendedAddress;
    private String postalCode;
    private String country;
    private GenderEnum gender;
    private String donateNumber;
    /**
     * Primitive, so it reads false when never set, unlike the boxed flags below.
     */
    private boolean newsletter;
    private boolean helpEachOther;
    /**
     * Boxed, so it can be null as well as true or false, and RegisterUserRequest.from passes a
     * null on unchanged.
     */
    private Boolean callPermOptIn;
    private Boolean privacyPolicyAcceptanceRequired;
    /**
     * Copied as is into RegisterUserRequest together with privacyPolicyAcceptanceRequired; both
     * may be null.
     */
    private Boolean privacyPolicyAccepted;
    private String type;
    /**
     * Null makes getFeature return null for every name.
     */
    private Features features;
    private List<Vessel> vessels;
    private List<Ice> ices;
    private Vehicle vehicle;
    private Credit credit;
    /**
     * Null until the first markMessageAsViewed call; it has no getter or setter.
     */
    private List<String> viewedMessages;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberSuffix() {
        return houseNumberSuffix;
    }

    public void setHouseNumberSuffix(String houseNumberSuffix) {
        this.houseNumberSuffix = houseNumberSuffix;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getExtendedAddress() {
        return extendedAddress;
    }

    public void setExtendedAddress(String extendedAddress) {
        this.extendedAddress = extendedAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public GenderEnum getGender() {
        return gender;
    }

    public void setGender(GenderEnum gender) {
        this.gender = gender;
    }

    public String getDonateNumber() {
        return donateNumber;
    }

    public void setDonateNumber(String donateNumber) {
        this.donateNumber = donateNumber;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public boolean isHelpEachOther() {
        return helpEachOther;
    }

    public void setHelpEachOther(boolean helpEachOther) {
        this.helpEachOther = helpEachOther;
    }

    /**
     * Returns the boxed value; unboxing it into a boolean while it is null throws
     * NullPointerException.
     */
    public Boolean isCallPermOptIn() {
        return callPermOptIn;
    }

    public void setCallPermOptIn(Boolean callPermOptIn) {
        this.callPermOptIn = callPermOptIn;
    }

    public Boolean getPrivacyPolicyAcceptanceRequired() {
        return privacyPolicyAcceptanceRequired;
    }

    public void setPrivacyPolicyAcceptanceRequired(Boolean privacyPolicyAcceptanceRequired) {
        this.privacyPolicyAcceptanceRequired = privacyPolicyAcceptanceRequired;
    }

    public Boolean getPrivacyPolicyAccepted() {
        return privacyPolicyAccepted;
    }

    public void setPrivacyPolicyAccepted(Boolean privacyPolicyAccepted) {
        this.privacyPolicyAccepted = privacyPolicyAccepted;
    }

    public String getType() {
        return type;
    }

    public Features getFeatures() {
        return features;
    }

    public List<Vessel> getVessels() {
        return vessels;
    }

    /**
     * Stores the given list itself, so later changes to that list show here.
     */
    public void setVessels(List<Vessel> vessels) {
        this.vessels = vessels;
    }

    public List<Ice> getIces() {
        return ices;
    }

    public void setIces(List<Ice> ices) {
        this.ices = ices;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Holds the given Vehicle itself; RegisterUserRequest.from later passes on the same instance.
     */
    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setCredit(Credit credit) {
        this.credit = credit;
    }

    /**
     * First and last name joined by a space, as shown to others (e.g. in a shared trip message).
     */
    public String getFullUserName() {
        // A missing part prints as the word null: firstName "Jo" with lastName null gives "Jo
        // null".
        return firstName + " " + lastName;
    }

    /**
     * The feature whose name matches, for example "safetrx.FEATURE_WEATHER", or null when the
     * user does not have it.
     */
    public Feature getFeature(String featureName) {
        if (features != null) {
            for (Feature feature : features.list()) {
                // Matching is exact and case-sensitive, the first match in list() order wins, and
                // a null featureName throws here once the list has an entry.
                if (featureName.equals(feature.getName())) {
                    return feature;
                }
            }
        }
        // Also reached when features is null or no name matches.
        return null;
    }

    /**
     * A trip needs at least one active emergency contact: only active contacts are told about it.
     */
    public boolean hasValidEmergencyContact() {
        // A null or empty list, or one with no active contact, gives false.
        if (ices != null) {
            for (Ice ice : ices) {
                if (ice.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records, once, that the message with this id has been viewed.
     */
    public void markMessageAsViewed(String messageId) {
        if (viewedMessages == null) {
            viewedMessages = new ArrayList<>();
        }
        // contains keeps each id once: marking "m1" twice leaves one entry; the check is a linear
        // scan of the list.
        if (!viewedMessages.contains(messageId)) {
            viewedMessages.add(messageId);
        }
    }
}
