/*
 * Unchecked, message-only exception the weather tasks throw when fetching or parsing fails.
 */
package ie.velvinor.delphinus.task;

public class WeatherServiceException extends RuntimeException {

	public WeatherServiceException(String message) {
		super(message);
	}

}
