/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package ie.velvinor.delphinus.domain;

public class GeneralException extends Exception {
    public GeneralException(String message) {
        super(message);
    }
}
