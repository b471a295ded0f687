/*
 * Thrown for a rejected ETA; it extends Throwable directly, so catch (Exception) does not catch
 * it.
 */
package ie.velvinor.delphinus.domain;

public class InvalidETAException extends Throwable {

    public InvalidETAException() {

    }

    public InvalidETAException(String message) {
        super(message);
    }

}
