/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package ie.velvinor.delphinus.task;

public class InvalidTaskException extends RuntimeException {
    public InvalidTaskException(String message) {
        super(message);
    }
}
