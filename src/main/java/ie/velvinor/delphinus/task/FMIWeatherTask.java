/*
 * Builds a weather forecast for one coordinate from two requests to the configured weather
 * service. The atmospheric model's XML creates the forecasts, and the wave model's XML is then
 * merged into them. Between the two requests the device geocoder names the place. Both requests
 * cover the time range from the date formatter and share one static HTTP client with a disk cache.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.weather.flbi.FMIForecasts;
import ie.velvinor.delphinus.weather.flbi.FMIHirlamXmlParser;
import ie.velvinor.delphinus.weather.flbi.FMIWamXmlParser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import safetrx.R;

public class FMIWeatherTask extends DelphinusRoboAsyncTask<FMIForecasts> {

    /**
     * Created by the first instance and reused by all later ones, so they share one disk cache.
     */
    private static OkHttpClient okHttpClient;
    private static final String HIRLAM = "hirlam::surface";
    private static final String WAM = "wam";
    private static final String SIMPLE = "simple";
    private static final String MULTI_POINT_COVERAGE = "multipointcoverage";

    private String serviceUrl;

    private void initializeResources(Context context) {
        // The URL is a format string filled with five values: model, output format, coordinate
        // pair, start time and end time.
        serviceUrl = context.getResources().getString(R.string.weatherServiceUrl);
    }

    private final double latitude;
    private final double longitude;

    public FMIWeatherTask(Context context, PostActionCommand command, ProgressDialog progressDialog, double latitude, double longitude) {
        super(context, command, progressDialog);
        initializeResources(context);

        this.latitude = latitude;
        this.longitude = longitude;

        if(okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            // The cache limit is 1024 * 1000 = 1,024,000 bytes, kept in the app cache directory.
            okHttpClient.setCache(new Cache(context.getCacheDir(), 1024 * 1000L));
        }
    }

    @Override
    public FMIForecasts doCall() {

        // Element 0 is the start of the range and element 1 its end.
        String[] dateTimeRange = DateTimeFormatter.nowToFMIWeatherServiceDataFormat();
        String startDateTime = dateTimeRange[0];
        String endDateTime = dateTimeRange[1];

        // The pair is joined with a comma, so each coordinate must itself use a dot as decimal
        // point.
        String latitudeCoordinate = Double.toString(latitude).replace(",", ".");
        String longitudeCoordinate = Double.toString(longitude).replace(",", ".");

        Request request = new Request
                .Builder()
                .url(String.format(serviceUrl, HIRLAM, SIMPLE, latitudeCoordinate + "," + longitudeCoordinate, startDateTime, endDateTime))
                .build();

        try {
            Response response = okHttpClient.newCall(request).execute();

            FMIHirlamXmlParser hirlamParser = new FMIHirlamXmlParser();
            FMIForecasts forecasts = null;
            try {
                // An XML error here aborts the task with a WeatherServiceException, since without
                // these forecasts there is nothing to return.
                forecasts = hirlamParser.parse(response.body().string());
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                throw new WeatherServiceException(e.getMessage());
            }

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if(addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                // Prefers the sub-admin area plus the country, such as a county and its country.
                // Without a sub-admin area it falls back to the first address line.
                String place = a.getSubAdminArea() == null
                        ? (a.getAddressLine(0))
                        : a.getSubAdminArea() +", " +a.getCountryName();
                forecasts.setLocation(place);
            }

            request = new Request.Builder()
                    .url(String.format(serviceUrl, WAM, SIMPLE, latitudeCoordinate + "," + longitudeCoordinate, startDateTime, endDateTime))
                    .build();
            response = okHttpClient.newCall(request).execute();
            FMIWamXmlParser wamParser = new FMIWamXmlParser();
            try {
                // Wave data is optional. A parse failure is printed, and the forecasts are
                // returned with atmospheric data only.
                wamParser.parse(response.body().string(), forecasts);
            } catch (XmlPullParserException e) { e.printStackTrace(); }

            return forecasts;

        } catch (IOException e) {
            // Network and geocoder I/O errors become a WeatherServiceException, which reaches
            // onException.
            throw new WeatherServiceException(e.getMessage());
        }
    }
}
