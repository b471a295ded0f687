package ie.velvinor.safetrx.model;

/**
 * The member's password, which the server checks before deleting the account.
 */
public class DeleteUserRequest {

    private String password;

    public DeleteUserRequest(String password) {
        this.password = password;
    }
}
