/*
 * Reports a login failure as a TaskException that carries only a message.
 */
package ie.velvinor.delphinus.activity;

import ie.velvinor.delphinus.task.TaskException;

public class LoginException extends TaskException {

	public LoginException(String message) {
		super(message);
	}
}
