package ie.velvinor.safetrx.model;

/**
 * The token that names a shared position.
 */
public class SharePointResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
