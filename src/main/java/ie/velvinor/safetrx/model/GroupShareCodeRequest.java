package ie.velvinor.safetrx.model;

/**
 * Asks for a private group share code for the user, or joins the group of the given code.
 */
public class GroupShareCodeRequest {

    private String userId;
    private String shareCode;

    public GroupShareCodeRequest() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }
}
