package ie.velvinor.safetrx.model;

import java.io.Serializable;

/**
 * The text of a message centre broadcast. Serializable because it travels inside a broadcast in
 * an Intent.
 */
public class MessageCentreMessage implements Serializable {

    private String message;

    public MessageCentreMessage() {
    }

    public MessageCentreMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
