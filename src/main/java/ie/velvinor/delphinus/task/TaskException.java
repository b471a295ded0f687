package ie.velvinor.delphinus.task;

/**
 * A task that cannot complete, with a message for the user. Unchecked: it is thrown from doCall()
 * implementations that declare no exceptions (LoginTask throws its LoginException subclass).
 */
public class TaskException extends RuntimeException {

    public TaskException(String message) {
        super(message);
    }
}
