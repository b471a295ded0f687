/*
 * Carries one new phone number as a request body; the no-argument constructor leaves it null until
 * setNewPhone is called.
 */
package ie.velvinor.delphinus.domain;

public class VerifyPhoneNumberRequest {

    private String newPhone;

    public VerifyPhoneNumberRequest() {

    }

    public String getNewPhone() {
        return newPhone;
    }

    public void setNewPhone(String newPhone) {
        this.newPhone = newPhone;
    }
}
