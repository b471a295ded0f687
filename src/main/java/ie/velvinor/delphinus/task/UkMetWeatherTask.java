/*
 * Fetches an XML weather report from the configured weather service URL and parses it into a
 * UkMetOfficeReport. The constructor reads the URL from resources and makes sure one OkHttpClient
 * with a disk response cache exists. doCall then uses that shared client for a blocking GET,
 * passes the body text to the XML parser, and turns network and parse failures into
 * WeatherServiceException.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeReport;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import safetrx.R;

public class UkMetWeatherTask extends DelphinusRoboAsyncTask<UkMetOfficeReport> {
	
	private String serviceUrl;
	/**
	 * Static, so every instance reuses the same client and its cache; only the first constructor
	 * call creates it.
	 */
	private static OkHttpClient okHttpClient;
	
	private void initializeResources(Context context) {
		
		Resources resources = context.getResources();
		
		// Get base service URL from resources
		serviceUrl = resources.getString(R.string.weatherServiceUrl);
		
	}


	public UkMetWeatherTask(Context context, PostActionCommand command,
			ProgressDialog progressDialog) {		
		super(context, command, progressDialog);
		
		initializeResources(context);
		
		// Shared client, created with a response cache on first use
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient();
			// The cache is kept in the app's cache directory and capped at 1024000 bytes.
			okHttpClient.setCache(
					new Cache(context.getCacheDir(), 1024000)
			);
		}
	}


	@Override
	public UkMetOfficeReport doCall() {
		UkMetOfficeXmlParser xmlParser = new UkMetOfficeXmlParser();
		
		Request request = new Request.Builder()
				.url(serviceUrl)
				.build();
		Response response;
		try {
			response = okHttpClient.newCall(request).execute();
		} catch (IOException e) {
			// Connection failures become the unchecked WeatherServiceException, so doCall needs no
			// throws clause; only the message text is kept.
			throw new WeatherServiceException(e.getMessage());
		}
		
		UkMetOfficeReport report = null;
		try {
			// The whole body is read into one string, whatever the HTTP status code, before the
			// parser sees it.
			report = xmlParser.parse(response.body().string());
		} catch (XmlPullParserException e) {
			throw new WeatherServiceException(e.getMessage());
		} catch (IOException e) {
			throw new WeatherServiceException(e.getMessage());
		}

		return report;
	}
	

}
