/*
 * Requests a marine weather forecast for the current date at a latitude and longitude given as
 * strings, using ZeeWeerWeatherServiceClient. Both constructors store the coordinates and obtain
 * the client instance; they differ only in whether a ProgressDialog is passed to the base class.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;
import ie.velvinor.delphinus.net.ZeeWeerWeatherServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Task to get ZeeWeer weather service report for a location
 *
 */
public class ZeeWeerWeatherTask extends DelphinusRoboAsyncTask<ZeeWeerResponse> {
	
	private ZeeWeerWeatherServiceClient weatherServiceClient;
	
	private final String latitude;
	private final String longitude;

	public ZeeWeerWeatherTask(Context context,
			PostActionCommand command, 
			String latitude,
			String longitude) {

		super(context, command);
		this.latitude = latitude;
		this.longitude = longitude;

		weatherServiceClient = ZeeWeerWeatherServiceClient.getInstance(context);
	}
	
	public ZeeWeerWeatherTask(Context context,
							  PostActionCommand command,
							  String latitude,
							  String longitude,
							  ProgressDialog progressDialog) {

		super(context, command, progressDialog);
		this.latitude = latitude;
		this.longitude = longitude;

		weatherServiceClient = ZeeWeerWeatherServiceClient.getInstance(context);
	}

	@Override
	public ZeeWeerResponse doCall() {
		// Format date to what the server expects
    	SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
    	// The "ddMMyyyy" pattern gives eight digits with no separators: two-digit day, two-digit
    	// month and four-digit year, taken in the device's default time zone at the moment doCall
    	// runs.
    	String todaysDate = format.format(new Date());
    	
    	// Now make the call to get a marine weather forecast
    	ZeeWeerResponse response = weatherServiceClient.getWeather(latitude, longitude, todaysDate);
		return response;
	}


}
