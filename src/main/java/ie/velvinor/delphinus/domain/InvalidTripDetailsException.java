/*
 * Thrown for rejected trip details, carrying a title with the message; it extends Throwable, so
 * catch (Exception) does not catch it.
 */
package ie.velvinor.delphinus.domain;

public class InvalidTripDetailsException extends Throwable {

    private String title;

    public InvalidTripDetailsException(String message, String title) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
