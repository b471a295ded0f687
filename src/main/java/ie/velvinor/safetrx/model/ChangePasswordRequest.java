/*
 * Pairs the old and the new password, both set once in the constructor, with no accessors.
 */
package ie.velvinor.safetrx.model;

public class ChangePasswordRequest {

    private String oldPassword;
    private String newPassword;

    public ChangePasswordRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
