/*
 * Fetches a JSON forecast for one latitude and longitude and turns its "properties" section into
 * YrNoWeatherData. The constructor stores the coordinates and language, reads the URL template
 * from resources and creates the shared cached OkHttpClient if none exists. doCall adds a
 * User-Agent network interceptor to that client once, fills the template, runs a blocking GET and
 * passes the "timeseries" array to YrNoForecastJsonParser. Network failures throw
 * WeatherServiceException, while a JsonParseException or a missing "properties" object makes
 * doCall return null.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.rs.YrNoForecast;
import ie.velvinor.delphinus.weather.rs.YrNoForecastJsonParser;
import ie.velvinor.delphinus.weather.rs.YrNoWeatherData;

import java.io.IOException;

import safetrx.R;

public class YrNoWeatherTask extends DelphinusRoboAsyncTask<YrNoWeatherData> {
	
	private String serviceUrl;
	private final double latitude;
	private final double longitude;
	private final String language;
	private static OkHttpClient okHttpClient;
	
	/**
	 * Rebuilds each outgoing request with the given User-Agent header, replacing any value already
	 * set, then passes it on down the chain.
	 */
	public class UserAgentInterceptor implements Interceptor {
		private final String userAgent;

		public UserAgentInterceptor(String userAgent) {
			this.userAgent = userAgent;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request originalRequest = chain.request();
			Request requestWithUserAgent =
					originalRequest.newBuilder().header("User-Agent", userAgent).build();
			return chain.proceed(requestWithUserAgent);
		}
	}
	
	private void initializeResources(Context context) {
		
		Resources resources = context.getResources();
		
		// Get base service URL from resources
		serviceUrl = resources.getString(R.string.weatherServiceUrl);
	}

	public YrNoWeatherTask(Context context, PostActionCommand command,
			ProgressDialog progressDialog, String language,
			double latitude, double longitude) {
		
		super(context, command, progressDialog);
		
		initializeResources(context);
		
		this.language = language;
		this.latitude = latitude;
		this.longitude = longitude;
				
		// Shared client, created with a response cache on first use
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
			okHttpClient.setCache(
					new Cache(context.getCacheDir(), 1024000)
			);
		}
	}

	@Override
	public YrNoWeatherData doCall() {
		// The client is shared and static, so the interceptor is added only once.
		// It sets the same header on every request.
		synchronized (YrNoWeatherTask.class) {
			// The check and the add sit in one lock on the class, so two tasks running doCall at
			// the same time cannot both see an empty list and add two interceptors.
			if (okHttpClient.networkInterceptors().isEmpty()) {
				okHttpClient.networkInterceptors().add(new UserAgentInterceptor("foo/bar"));
			}
		}
		
		// Double.toString writes a dot as the decimal mark, e.g. 53.5 gives "53.5"; the replace
		// keeps any comma out of the URL.
		String lat = Double.toString(latitude).replace(",", ".");
		String lon = Double.toString(longitude).replace(",", ".");
		// The resource string is a format template: its first two placeholders take latitude, then
		// longitude, in that order.
		String url = String.format(serviceUrl, lat, lon);
		Request request = new Request.Builder()
				.url(url)
				.build();
		
		JsonParser parser = new JsonParser();
		
		YrNoWeatherData weatherData = null;
		try {
			Response response = okHttpClient.newCall(request).execute();
			JsonElement jsonElement = parser.parse(response.body().string());
	  		JsonObject jsonObject = jsonElement.getAsJsonObject();
	  		
			JsonObject props = jsonObject.getAsJsonObject("properties");
			
			if (props != null) {
				JsonObject units = props.getAsJsonObject("meta").getAsJsonObject("units");
			  	JsonArray forecastAry = props.getAsJsonArray("timeseries");
			  	
			  	YrNoForecast forecast = new YrNoForecastJsonParser(context).parse(forecastAry);
			  	// The last-updated text is copied unchanged from meta.updated_at; the timezone is
			  	// set to the fixed text "N/A" and the attribution link comes from a resource
			  	// string.
			  	forecast.setLastUpdated(props.getAsJsonObject("meta").get("updated_at").getAsString());
			  	forecast.setAttributionUrl(context.getResources().getString(R.string.weatherServiceGeneralUrl));
			  	forecast.setTimezone("N/A");
			  	weatherData = new YrNoWeatherData();
			  	weatherData.setYrNoForecast(forecast);
			} // End if props not null
		} catch (IOException e) {
			throw new WeatherServiceException(e.getMessage());
		} catch (JsonParseException e) {
		  	// Malformed JSON is only logged here; weatherData stays null, so the caller gets null
		  	// just as when "properties" is absent.
		  	e.printStackTrace();
		}

		return weatherData;
  	
	}
}
