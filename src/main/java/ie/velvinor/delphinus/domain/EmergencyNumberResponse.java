package ie.velvinor.delphinus.domain;

/**
 * An emergency or assistive number sent back for a trip. type is "EMERGENCY_SERVICE" or
 * "ASSISTIVE_SERVICE".
 */
public class EmergencyNumberResponse {

    private String type;
    private String text;
    private String number;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
