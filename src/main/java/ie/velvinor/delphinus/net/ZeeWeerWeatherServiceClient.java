/*
 * Fetches weather for a position over HTTP and parses the JSON reply into a ZeeWeerResponse. One
 * shared instance is created lazily by getInstance. Its constructor reads a URL template from
 * string resources and builds one OkHttpClient with fixed timeouts. getWeather fills the template,
 * runs a blocking GET, and turns I/O failures into a Spring ResourceAccessException.
 */
package ie.velvinor.delphinus.net;

import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.ResourceAccessException;

import safetrx.R;

public class ZeeWeerWeatherServiceClient {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ZeeWeerWeatherServiceClient instance = null;

    private String weatherServiceUrl;
    private Context context;

    private final OkHttpClient httpClient;

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static ZeeWeerWeatherServiceClient getInstance(Context context) {
        if (instance == null) {
            synchronized (ZeeWeerWeatherServiceClient.class) {
                if (instance == null) {
                    instance = new ZeeWeerWeatherServiceClient(context);
                }
            }
        }
        return instance;
    }

    private void initializeResource (){
        weatherServiceUrl = context.getResources().getString(R.string.weatherServiceUrl);
    }

    /**
     * The URL must be read before any request, since getWeather formats it; the client waits at
     * most 5 seconds to connect and 30 seconds per read.
     */
    private ZeeWeerWeatherServiceClient(Context context){
        this.context = context;

        initializeResource ();

        httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(5L, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30L, TimeUnit.SECONDS);
    }

    public ZeeWeerResponse getWeather(String latitude, String longitude, String trx){
        // The resource string acts as a format pattern whose placeholders are filled in order with
        // latitude, longitude and trx.
        String location = String.format(weatherServiceUrl, latitude, longitude, trx);
        Request request = new Request.Builder().url(location).build();
        try {
            // execute() blocks the calling thread until the reply arrives or a timeout fires.
            Response response = httpClient.newCall(request).execute();
            ResponseBody body = response.body();
            // The null check keeps string() from being called when the response carries no body.
            String jsonResponse = body == null ? null : response.body().string();
            if (jsonResponse != null) {
                return new Gson().fromJson(jsonResponse, ZeeWeerResponse.class);
            }
        } catch (IOException e) {
            throw new ResourceAccessException("I/O error on GET request for \"" + location + "\": " + e.getMessage(), e);
        }
        // Reached only when there is no body; the status code is never checked, so an error reply
        // that has a body is still parsed.
        return null;
    }
}
