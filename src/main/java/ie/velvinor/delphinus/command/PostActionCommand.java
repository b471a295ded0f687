/*
 * A callback with a success path for T and two error paths, one carrying an HTTP status.
 */
package ie.velvinor.delphinus.command;

import org.springframework.http.HttpStatus;

public interface PostActionCommand<T> {
    void onError(HttpStatus statusCode, String message);

    void onError(String message);

    void executeAction(T data);
}
