package ie.velvinor.delphinus.domain;

import java.util.List;

/**
 * The server's answer to a new trip. On an error status the same shape carries only a title and
 * a message to show the user.
 */
public class CreateTripResponse {

    private String tripId;
    private String token;
    private Credit balance;
    private List<EmergencyNumberResponse> emergencyNumbers;
    private String title;
    private String message;

    public String getTripId() {
        return tripId;
    }

    public String getToken() {
        return token;
    }

    public Credit getBalance() {
        return balance;
    }

    public List<EmergencyNumberResponse> getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
