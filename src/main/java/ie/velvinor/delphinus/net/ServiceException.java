package ie.velvinor.delphinus.net;

/**
 * A failed call to the server, wrapping its cause. Unchecked: tasks call the service client from
 * doCall() without declaring it, and the task base reports whatever is thrown.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message, Exception cause) {
        super(message, cause);
    }
}
