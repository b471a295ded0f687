/*
 * Carries a single email value, fixed by the constructor, with no accessor.
 */
package ie.velvinor.safetrx.model;

public class ChangeEmailRequest {

    private String email;

    public ChangeEmailRequest(String email) {
        this.email = email;
    }
}
