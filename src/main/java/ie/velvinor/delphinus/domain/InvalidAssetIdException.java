/*
 * Checked exception for a rejected asset id; its four constructors mirror Exception's, taking a
 * message, a cause, both or neither.
 */
package ie.velvinor.delphinus.domain;

public class InvalidAssetIdException extends Exception {
    public InvalidAssetIdException() {
        super();
    }

    public InvalidAssetIdException(String message) {
        super(message);
    }

    public InvalidAssetIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidAssetIdException(Throwable cause) {
        super(cause);
    }
}
