/*
 * Pairs a username and password fixed at construction; there are no setters, so both stay as
 * passed, nulls included.
 */
package ie.velvinor.delphinus.domain;

public class LoginRequest {

    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
