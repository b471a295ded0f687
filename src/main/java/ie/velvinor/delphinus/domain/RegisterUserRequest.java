/*
 * Turns a User into a request object through the static from(), the only way to get one since the
 * constructor is private. Every field is written there once and none has a setter, so no field is
 * reassigned after from() returns; getName() is the single reader.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.safetrx.model.GenderEnum;

/**
 * Registration payload built from the User filled in by the registration screens, credentials
 * included.
 */
public class RegisterUserRequest {

    private String username;
    private String password;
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
    private boolean newsletter;
    private boolean helpEachOther;
    private Boolean callPermOptIn;
    private Boolean privacyPolicyAcceptanceRequired;
    private Boolean privacyPolicyAccepted;
    private Vehicle vehicle;

    /**
     * Private so that instances exist only as copies made by from().
     */
    private RegisterUserRequest() {}

    /**
     * Copies by field, keeping no link to the User. A null argument throws at the first getter.
     */
    public static RegisterUserRequest from(User user) {
        RegisterUserRequest request = new RegisterUserRequest();

        // userId, type, features, vessels, ices, credit and viewedMessages are left out; every
        // other User field goes to the field of the same name.
        request.username = user.getUsername();
        request.password = user.getPassword();
        request.name = user.getName();
        request.prefix = user.getPrefix();
        request.firstName = user.getFirstName();
        request.lastName = user.getLastName();
        request.email = user.getEmail();
        request.phone = user.getPhone();
        request.altPhone = user.getAltPhone();
        request.houseName = user.getHouseName();
        request.houseNumber = user.getHouseNumber();
        request.houseNumberSuffix = user.getHouseNumberSuffix();
        request.address = user.getAddress();
        request.extendedAddress = user.getExtendedAddress();
        request.postalCode = user.getPostalCode();
        request.country = user.getCountry();
        request.gender = user.getGender();
        request.donateNumber = user.getDonateNumber();
        request.newsletter = user.isNewsletter();
        request.helpEachOther = user.isHelpEachOther();
        // callPermOptIn and the two privacy flags are Boolean on both sides, so a null in the User
        // stays null here.
        request.callPermOptIn = user.isCallPermOptIn();
        request.privacyPolicyAcceptanceRequired = user.getPrivacyPolicyAcceptanceRequired();
        request.privacyPolicyAccepted = user.getPrivacyPolicyAccepted();
        // Unlike the strings and flags, this puts the very Vehicle object the User holds into the
        // request.
        request.vehicle = user.getVehicle();

        return request;
    }

    public String getName() {
        return name;
    }
}
