/*
 * UpdateMemberRequest is built only through from, which copies each field across from a User in
 * one pass. The result holds whatever each getter returned, so vehicle refers to the object
 * getVehicle gives. The copy is taken at one moment and later changes to the User are not
 * reflected.
 */
package ie.velvinor.safetrx.model;

import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vehicle;

/**
 * Request body for updating the member's details, copied field by field from a User. The
 * credentials and the email are left out: they change through their own calls.
 */
public class UpdateMemberRequest {

    private String name;
    private String prefix;
    private String firstName;
    private String lastName;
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
    /**
     * These three Boolean wrappers can stay null, unlike the two primitive flags above, which
     * always hold true or false.
     */
    private Boolean callPermOptIn;
    private Boolean privacyPolicyAcceptanceRequired;
    private Boolean privacyPolicyAccepted;
    private Vehicle vehicle;

    /**
     * The private constructor leaves from as the only way to build a request.
     */
    private UpdateMemberRequest() {}

    public static UpdateMemberRequest from(User user) {
        // Passing a null user throws a NullPointerException at the first getter call, before any
        // request is returned.
        UpdateMemberRequest req = new UpdateMemberRequest();

        req.name = user.getName();
        req.prefix = user.getPrefix();
        req.firstName = user.getFirstName();
        req.lastName = user.getLastName();
        req.phone = user.getPhone();
        req.altPhone = user.getAltPhone();
        req.houseName = user.getHouseName();
        req.houseNumber = user.getHouseNumber();
        req.houseNumberSuffix = user.getHouseNumberSuffix();
        req.address = user.getAddress();
        req.extendedAddress = user.getExtendedAddress();
        req.postalCode = user.getPostalCode();
        req.country = user.getCountry();
        req.gender = user.getGender();
        req.donateNumber = user.getDonateNumber();
        req.newsletter = user.isNewsletter();
        req.helpEachOther = user.isHelpEachOther();
        req.callPermOptIn = user.isCallPermOptIn();
        req.privacyPolicyAcceptanceRequired = user.getPrivacyPolicyAcceptanceRequired();
        req.privacyPolicyAccepted = user.getPrivacyPolicyAccepted();
        req.vehicle = user.getVehicle();

        return req;
    }
}
