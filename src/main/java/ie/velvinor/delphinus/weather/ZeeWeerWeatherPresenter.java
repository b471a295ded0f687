/*
 * Shows a weather, wave, tide and air-pressure panel for one position, taken either from a single
 * location fix or from coordinates the caller passes in. doOnCreate must run first, because it
 * looks up every view and format string and the ConnectivityManager that show() reads. Either the
 * fix or the coordinates go to render(), which starts a ZeeWeerWeatherTask; its callback fills the
 * views, draws the pressure graph and calls show() on the layout. The presenter holds its view
 * only through a WeakReference, and after detach() most callbacks return early. The last response
 * is kept so the tide toggle can redraw the tides without a new request.
 */
package ie.velvinor.delphinus.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.weather.LiveWeather;
import ie.velvinor.delphinus.domain.weather.Tide;
import ie.velvinor.delphinus.domain.weather.TideName;
import ie.velvinor.delphinus.domain.weather.Trend;
import ie.velvinor.delphinus.domain.weather.ZeeWeerResponse;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.task.ZeeWeerWeatherTask;
import ie.velvinor.delphinus.view.ZeeWeerWeatherLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

import uk.ac.cam.cl.dtg.snowdon.LineGraphView;

public class ZeeWeerWeatherPresenter implements IWeatherPresenter {
    private static final String DRAWABLE_PREFIX = "zeeweer_";
    private SafeTrxLocationClient safeTrxLocationClient;
    /**
     * Held weakly so a pending task or location callback does not keep the view alive. Every cast
     * of it to Context or Activity assumes the view is an Activity.
     */
    private WeakReference<IWeatherView> weatherView;
    private String updateLabel;
    private String tempLabel;
    private String feelsLikeLabel;
    private String airPressureValue;
    private String weatherServiceProvider;
    /**
     * Replaced on each show() call; the task receives whichever instance is current when render()
     * runs.
     */
    private ProgressDialog progressDialog;
    private ZeeWeerWeatherLayout weatherLayout;
    private ToggleButton tideSwitch;
    private boolean isCreated;
    private String oneMomentPlease;
    private String forecastTrendRes;
    private String forecastPressureRes;
    private String highTideRes;
    private String lowTideRes;
    private String tideName;
    /**
     * Last response from the task, set even when it is null, so the tide toggle can redraw tides
     * from the data on screen.
     */
    private ZeeWeerResponse weatherData;
    private ConnectivityManager connectivityManager;

    private TextView place;
    private TextView update;
    private TextView temp;
    private TextView feelsLike;
    private TextView windSpeedOne;
    private TextView windSpeedTwo;
    private ImageView windDirection;
    private TextView samenv;
    private ImageView weatherIcon;
    private TextView airPressure;
    private TextView visibility;
    private String visibilityValue;
    private TextView humidity;
    private String humidityValue;
    private TextView dewPoint;
    private TextView dayLight;
    private TextView outlook;
    private TextView warning;
    private TextView forecastTrend;
    private TextView forecastPressure;
    private TextView highTide;
    private TextView lowTide;
    private TextView tideNameTV;
    private ImageView swellDirection;
    private ImageView waveDirection;
    private String swellValue;
    private TextView swell;
    private String waterTempValue;
    private TextView waterTemp;
    private LineGraphView airPressureGraph;
    private String waveHeightValue;
    private TextView waveHeight;
    private String timeBetweenWavesValue;
    private TextView timeBetweenWaves;
    private String waveFrequencyValue;
    private TextView waveFrequency;

    /**
     * Only stores the view; doOnCreate must be called before any show or render, or the view and
     * format fields are still null.
     */
    public ZeeWeerWeatherPresenter(IWeatherView weatherView) {
        this.weatherView = new WeakReference<>(weatherView);
    }

    @Override
    public void show() {
        // Needs connectivityManager, which only doOnCreate sets.
        if (this.isConnected()) {
            this.progressDialog = new ProgressDialog((Context) this.weatherView.get());
            this.progressDialog.setMessage(this.oneMomentPlease);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            // The timeout fires after 20 seconds unless it is cancelled first. It is cancelled
            // as soon as a location fix arrives.
            final Handler locationInterceptHandler = new Handler();
            locationInterceptHandler.postDelayed(new LocationTimeoutHandler(this), 20000L);
            // The client is created once and reused; a successful fix sets it back to null so the
            // next call builds a fresh one.
            if (this.safeTrxLocationClient == null) {
                this.safeTrxLocationClient = new SafeTrxLocationClient(((Context) this.weatherView.get()).getApplicationContext());
            }

            // The connected action asks for one location and passes it, with the timeout handler,
            // to render().
            this.safeTrxLocationClient.connect(new ZeeWeerLocatonClientOnConnectedAction(this, locationInterceptHandler));
        } else {
            // With no active or connecting network no progress dialog is shown and no location is
            // requested.
            this.showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs from LocationTimeoutHandler when no fix arrived within the delay. It stops location
     * updates and disconnects, but keeps the client object, so the next show() connects the same
     * client again.
     */
    private void handleLocationTimeout() {
        if (this.safeTrxLocationClient != null) {
            this.safeTrxLocationClient.detach();
            this.safeTrxLocationClient.disconnect();
        }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        this.showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * Skips the connectivity check, the timeout and the progress dialog setup, and hands render()
     * whatever progressDialog currently holds.
     */
    public void show(LatLng latLng) {
        this.render(latLng.latitude, latLng.longitude, null);
    }

    /**
     * locationInterceptHandler is null for the coordinate-based entry points; when set, every task
     * outcome cancels its pending timeout so the location error dialog cannot appear over the
     * result.
     */
    private void render(double latitude, double longitude, final Handler locationInterceptHandler) {
        ZeeWeerWeatherTask task = new ZeeWeerWeatherTask((Context) this.weatherView.get(), new PostActionCommand<ZeeWeerResponse>() {
            @Override
            public void onError(String message) {
                // Cancels the pending location timeout; the error path then shows a dialog and
                // sends a local broadcast.
                removeCallbacksAndDismiss();
                ZeeWeerWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            // Sent on both error callbacks and on a null result, so listeners learn of failures
            // even when no dialog could be shown.
            private void broadcastWeatherServiceError() {
                if (weatherView.get() == null) {
                    return;
                }
                LocalBroadcastManager.getInstance((Context) weatherView.get()).sendBroadcast(new Intent("safetrx.ACTION_WEATHER_SERVICE_ERROR"));
            }

            @Override
            public void onError(HttpStatus status, String message) {
                removeCallbacksAndDismiss();
                ZeeWeerWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            private void removeCallbacksAndDismiss() {
                if (locationInterceptHandler != null) {
                    locationInterceptHandler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void executeAction(ZeeWeerResponse result) {
                removeCallbacksAndDismiss();
                // After detach() cleared the weak reference, the result is dropped and no view is
                // touched.
                if (weatherView.get() == null) {
                    return;
                }

                // Stored before the null check, so a failed request also clears the data the tide
                // toggle would redraw.
                weatherData = result;
                if (result == null) {
                    ZeeWeerWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                    broadcastWeatherServiceError();
                } else {
                    LiveWeather weather = result.getWeather();
                    if (weather != null) {
                        ZeeWeerWeatherPresenter.this.place.setText(weather.getPlace());
                        // The update time is the device clock when the result arrives, formatted
                        // as HH:mm, not a time taken from the response.
                        ZeeWeerWeatherPresenter.this.update.setText(String.format(ZeeWeerWeatherPresenter.this.updateLabel, new SimpleDateFormat("HH:mm").format(new Date())));
                        ZeeWeerWeatherPresenter.this.temp.setText(String.format(ZeeWeerWeatherPresenter.this.tempLabel, weather.getTemp()));
                        ZeeWeerWeatherPresenter.this.feelsLike.setText(String.format(ZeeWeerWeatherPresenter.this.feelsLikeLabel, weather.getFeelsLikeTemp()));
                        // Wind speed is shown twice, once as Beaufort and metres per second, once
                        // as knots and kilometres per hour.
                        ZeeWeerWeatherPresenter.this.windSpeedOne.setText(String.format("%1$s bft | %2$s m/s", weather.getBeaufortScale(), weather.getWindSpeedMs()));
                        ZeeWeerWeatherPresenter.this.windSpeedTwo.setText(String.format("%1$s knp | %2$s km/h", weather.getWindSpeedKnots(), weather.getWindSpeedKmh()));
                        ZeeWeerWeatherPresenter.this.samenv.setText(weather.getSamenv());
                        // The direction name becomes part of a drawable name: "oosten" maps to
                        // "o", "west" to "w", and any other value is only lowercased, so "NW"
                        // looks up zeeweer_nw.
                        String windDirection = weather.getWindDirection();
                        if ("oosten".equalsIgnoreCase(windDirection)) {
                            windDirection = "o";
                        } else if ("west".equalsIgnoreCase(windDirection)) {
                            windDirection = "w";
                        }

                        // getIdentifier returns 0 when no drawable of that name exists in the
                        // package.
                        int resourceId =
                                ((Context) ZeeWeerWeatherPresenter.this.weatherView.get()).getResources().getIdentifier(DRAWABLE_PREFIX + windDirection.toLowerCase(), "drawable",
                                        ((Context) weatherView.get()).getPackageName());
                        ZeeWeerWeatherPresenter.this.windDirection.setImageResource(resourceId);

                        // The weather icon is found the same way, from the image qualifier after
                        // the zeeweer_ prefix.
                        resourceId =
                                ((Context) ZeeWeerWeatherPresenter.this.weatherView.get()).getResources().getIdentifier(DRAWABLE_PREFIX + weather.getImageQualifer(), "drawable",
                                        ((Context) weatherView.get()).getPackageName());
                        ZeeWeerWeatherPresenter.this.weatherIcon.setImageResource(resourceId);
                        ZeeWeerWeatherPresenter.this.airPressure.setText(String.format(airPressureValue, weather.getAirPressureHectopascal()));
                        ZeeWeerWeatherPresenter.this.visibility.setText(String.format(visibilityValue, weather.getVisibility()));
                        ZeeWeerWeatherPresenter.this.humidity.setText(String.format(humidityValue, weather.getLv()));
                        ZeeWeerWeatherPresenter.this.dewPoint.setText(weather.getDewPoint() + "\u00b0C");
                        ZeeWeerWeatherPresenter.this.dayLight.setText(weather.getSunRise() + "-" + weather.getSunSet());

                        // Rotates the wave and swell arrows, or hides them when the direction is
                        // not a number.
                        setWaveAndSwellIcons(weather);

                        ZeeWeerWeatherPresenter.this.waveHeight.setText(String.format(waveHeightValue, weather.getGolfSig()));
                        ZeeWeerWeatherPresenter.this.timeBetweenWaves.setText(String.format(timeBetweenWavesValue, weather.getpSig()));
                        ZeeWeerWeatherPresenter.this.waveFrequency.setText(String.format(waveFrequencyValue, weather.getPeakFrequency()));
                        ZeeWeerWeatherPresenter.this.waterTemp.setText(String.format(waterTempValue, weather.getWaterTemp()));
                        ZeeWeerWeatherPresenter.this.swell.setText(String.format(swellValue, weather.getSwell()));
                        ZeeWeerWeatherPresenter.this.warning.setText(weather.getWarning());
                        ZeeWeerWeatherPresenter.this.outlook.setText(weather.getOutlook());

                        // Tides are shown against NAP or LAT, following the toggle.
                        setTideData(result.getTideName(), result.getTides(), !tideSwitch.isChecked());

                        // When trend is null, the trend and pressure forecast fields keep whatever
                        // text they had before.
                        Trend trend = result.getTrend();
                        if (trend != null) {

                            ZeeWeerWeatherPresenter.this.forecastTrend.setText(String.format(forecastTrendRes, trend.getState(), trend.getDifference()));
                            ZeeWeerWeatherPresenter.this.forecastPressure.setText(String.format(forecastPressureRes, weather.getAirPressureHectopascal(), weather.getAirPressureTorr()));
                        }

                        // Air pressure graph: keys of the first barometer map are the time labels, values the pressures
                        List<LinkedHashMap<String, String>> barometer = result.getBarometer();
                        // A null or empty barometer list hides the graph instead of drawing it.
                        if (barometer != null && barometer.size() > 0) {
                            try {
                                LinkedHashMap<String, String> barometerData = barometer.get(0);
                                // Only the first map in the list is read; its keys must parse as
                                // floats, and a key that does not throws into the catch below,
                                // which hides the graph.
                                List l = new ArrayList<String>(barometerData.keySet());

                                // Reverses the map's insertion order, so the last key inserted is
                                // plotted first at x = 0.
                                Collections.reverse(l);
                                String[] trends = new String[l.size()];
                                float[] trendsFloatValues = new float[l.size()];
                                int trendsCount = 0;
                                for (Iterator i = l.iterator(); i.hasNext(); ) {
                                    String value = (String) i.next();
                                    trends[trendsCount] = value;
                                    // Parses each key to check that it is numeric; pressures are
                                    // then looked up in the map by the unparsed key string.
                                    trendsFloatValues[trendsCount] = Float.parseFloat(trends[trendsCount]);
                                    trendsCount++;
                                }


                                float[] times = new float[l.size()];
                                // Spreads points evenly over the 0 to 1 x range: with 4 keys the
                                // increment is 0.25 and the x positions are 0, 0.25, 0.5 and 0.75,
                                // so the last point sits short of 1.
                                float timeIncrement = 1f / (l.size());
                                float[] pressuresFloat = new float[l.size()];
                                String pressures[] = new String[l.size()];
                                for (int i = 0; i < trendsFloatValues.length; i++) {
                                    pressures[i] = barometerData.get(trends[i]);
                                    pressuresFloat[i] = Float.parseFloat(pressures[i]);
                                    times[i] = i * timeIncrement;
                                    // Blanks every odd-indexed label after its pressure has been
                                    // read, so only every other x label is drawn: labels a, b, c,
                                    // d show as a, "", c, "".
                                    trends[i] = i % 2 == 0 ? trends[i] : "";
                                }

                                ZeeWeerWeatherPresenter.this.airPressureGraph.setXLabels(trends);
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setXLabelPositions(times);
                                // The three y labels sit at the quarter, middle and three-quarter
                                // heights, which match the padded range set further down.
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setYLabelPositions(new float[]{0.25f, 0.5f, 0.75f});

                                // Both extremes start from the first pressure, so the else-if
                                // below can only change one of them per point.
                                float smallest = 0;
                                float largest = 0;
                                float average = 0;
                                for (int i = 0; i < pressures.length; i++) {
                                    float pressureFloat = pressuresFloat[i];
                                    if (i == 0) {
                                        smallest = pressureFloat;
                                        largest = smallest;
                                        average += pressureFloat;
                                        continue;
                                    }

                                    if (pressureFloat < smallest) {
                                        smallest = pressureFloat;
                                    } else if (pressureFloat > largest) {
                                        largest = pressureFloat;
                                    }
                                    average += pressureFloat;
                                }

                                // The y labels are the minimum, the mean with one decimal place,
                                // and the maximum; for pressures 1010, 1014 and 1020 they read
                                // "1010.0", "1014.7" and "1020.0".
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setYLabels(new String[]{String.valueOf(smallest), String.format("%.1f", average / pressures.length), String.valueOf(largest)});

                                float[][][] data = new float[][][]{{times, pressuresFloat}};

                                // Pads the y range by half the spread on each side, so with 1010
                                // to 1020, midPos is 5 and the range is 1005 to 1025. The minimum
                                // then sits at 0.25 and the maximum at 0.75 of the height,
                                // matching the y label positions. When all pressures are equal the
                                // range has zero height.
                                float midPos = (largest - smallest) / 2;
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setData(data, 0.0f, 1.0f, smallest - midPos, largest + midPos);
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setDataSetColours(new int[]{Color.WHITE});
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                ZeeWeerWeatherPresenter.this.airPressureGraph.setVisibility(View.GONE);
                            }
                        } else {
                            ZeeWeerWeatherPresenter.this.airPressureGraph.setVisibility(View.GONE);
                        }

                        // Reached only when the response holds live weather; a response with no
                        // weather shows the no-data dialog below.
                        ZeeWeerWeatherPresenter.this.weatherLayout.show();
                    } else {
                        // The response arrived but carried no live weather block, so none of the
                        // views are updated.
                        ZeeWeerWeatherPresenter.this.showDialog(R.string.noWeatherDataMessage, R.string.noWeatherDataTitle);
                    }
                }

            }
        }, Double.toString(latitude), Double.toString(longitude), progressDialog);
        // Latitude and longitude travel to the task as strings made by Double.toString.
        task.execute();
    }

    /**
     * Turns a direction string into degrees for the arrow rotation. Null or empty gives null
     * (arrow hidden), a lone "-" gives 0 (arrow shown pointing up), "270" gives 270, and any other
     * unparseable text gives null.
     */
    private Integer convertToInt(String value) {
        if (TextUtils.isEmpty(value)) return null;
        if (value.trim().equals("-")) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            // not a number: treated as no value
        }
        return null;
    }

    private void setWaveAndSwellIcons(LiveWeather weather) {
        Integer waveDirection = convertToInt(weather.getrSig());
        Integer swellDirection = convertToInt(weather.getSwellDirection());
        if (waveDirection != null) {
            this.waveDirection.setVisibility(View.VISIBLE);
            // animate().rotation sets an absolute angle, so the arrow bounces from its current
            // rotation to the given degrees over 3 seconds; close() resets it to 0 so the next
            // display animates again from zero.
            this.waveDirection.animate().rotation(waveDirection)
                    .setDuration(3000)
                    .setInterpolator(new BounceInterpolator())
                    .start();
        } else {
            this.waveDirection.setVisibility(View.GONE);
        }

        if (swellDirection != null) {
            this.swellDirection.setVisibility(View.VISIBLE);
            this.swellDirection.animate().rotation(swellDirection)
                    .setDuration(3000)
                    .setInterpolator(new BounceInterpolator())
                    .start();
        } else {
            this.swellDirection.setVisibility(View.GONE);
        }
    }

    /**
     * isNap selects the NAP difference or the LAT value for each tide entry. The station name
     * comes from the first TideName, or is empty when that list is empty.
     */
    private void setTideData(List<TideName> tideNames, List<Tide> tides, boolean isNap) {
        StringBuilder hwString = new StringBuilder();
        StringBuilder lwString = new StringBuilder();
        tideName = tideNames.size() == 0 ? "" : tideNames.get(0).getName();
        for (int i = 0; i < tides.size(); i++) {
            Tide t = tides.get(i);
            // Entries whose tide type is "HW", in any case, go to the high-water line; every other
            // entry goes to the low-water line. For instance HW 06:12 and HW 18:40 with
            // differences 95 and 102 give "06:12, 95 cm NAP | 18:40, 102 cm NAP".
            buildTideString("HW".equalsIgnoreCase(t.getTide()) ? hwString : lwString, t, isNap);
        }
        highTide.setText(String.format(highTideRes, hwString.toString()));
        lowTide.setText(String.format(lowTideRes, lwString.toString()));
        tideNameTV.setText(tideName);
    }

    /**
     * Appends one "time, value cm NAP|LAT" entry to the given builder, with " | " before every
     * entry after the first; the name hwString is used for both the high and the low builder.
     */
    private StringBuilder buildTideString(StringBuilder hwString, Tide data, boolean isNap) {
        if (hwString.length() > 0) {
            hwString.append(" | ");
        }
        hwString.append(data.getTime());
        hwString.append(", ");
        hwString.append(isNap ? data.getDifference() : data.getLat());
        hwString.append(" cm ");
        hwString.append(isNap ? "NAP" : "LAT");

        return hwString;
    }

    /**
     * Shows a modal OK dialog built from string resource ids, or nothing once the view reference
     * has been cleared.
     */
    private void showDialog(int message, int title) {
        if (this.weatherView.get() == null) {
            return;
        }
        new AlertDialog.Builder((Context) this.weatherView.get()).setMessage(message).setTitle(title).setCancelable(false).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        }).create().show();
    }

    /**
     * Counts a network that is still connecting as connected.
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Must run once the activity layout is inflated, since every view is looked up by id;
     * isCreated turns true only after all lookups and the ConnectivityManager are in place.
     */
    @Override
    public void doOnCreate() {
        this.weatherLayout = (ZeeWeerWeatherLayout) ((Activity) this.weatherView.get()).findViewById(R.id.weatherContainer);
        this.oneMomentPlease = ((Activity) this.weatherView.get()).getString(R.string.simpleOneMomentPlease);

        this.place = (TextView) this.find(R.id.place);
        this.update = (TextView) this.find(R.id.update);
        this.temp = (TextView) this.find(R.id.temp);
        this.feelsLike = (TextView) this.find(R.id.feelsLike);
        this.updateLabel = ((Activity) this.weatherView.get()).getString(R.string.weatherUpdate);
        this.tempLabel = ((Activity) this.weatherView.get()).getString(R.string.tempLabel);
        this.feelsLikeLabel = ((Activity) this.weatherView.get()).getString(R.string.feelsLikeLabel);
        this.windSpeedOne = (TextView) this.find(R.id.windSpeedOne);
        this.windSpeedTwo = (TextView) this.find(R.id.windSpeedTwo);
        this.windDirection = (ImageView) this.find(R.id.windDirection);
        this.samenv = (TextView) this.find(R.id.samenv);
        this.weatherIcon = (ImageView) this.find(R.id.weatherIcon);
        this.airPressure = (TextView) this.find(R.id.airPressure);
        this.airPressureValue = ((Activity) this.weatherView.get()).getString(R.string.airPressureValue);
        this.visibility = (TextView) this.find(R.id.visibility);
        this.visibilityValue = ((Activity) this.weatherView.get()).getString(R.string.visibilityValue);
        this.humidity = (TextView) this.find(R.id.humidity);
        this.humidityValue = ((Activity) this.weatherView.get()).getString(R.string.humidityValue);
        this.dewPoint = (TextView) this.find(R.id.dewPoint);
        this.dayLight = (TextView) this.find(R.id.dayLight);

        this.waveFrequencyValue = ((Activity) this.weatherView.get()).getString(R.string.waveFrequencyValue);
        this.waveHeightValue = ((Activity) this.weatherView.get()).getString(R.string.waveHeightValue);
        this.waveHeight = (TextView) this.find(R.id.waveHeight);
        this.waveDirection = (ImageView) this.find(R.id.waveDirection);
        this.swellDirection = (ImageView) this.find(R.id.swellDirection);
        this.timeBetweenWavesValue = ((Activity) this.weatherView.get()).getString(R.string.timeBetweenWavesValue);
        this.timeBetweenWaves = (TextView) this.find(R.id.timeBetweenWaves);
        this.waveFrequencyValue = ((Activity) this.weatherView.get()).getString(R.string.waveFrequencyValue);
        this.waveFrequency = (TextView) this.find(R.id.waveFrequency);
        this.swellValue = ((Activity) this.weatherView.get()).getString(R.string.swellValue);
        this.swell = (TextView) this.find(R.id.swell);
        this.waterTempValue = ((Activity) this.weatherView.get()).getString(R.string.waterTempValue);
        this.waterTemp = (TextView) this.find(R.id.waterTemp);
        this.outlook = (TextView) this.find(R.id.outlook);
        this.warning = (TextView) this.find(R.id.warning);

        this.forecastTrend = (TextView) this.find(R.id.forecastTrend);
        this.forecastPressure = (TextView) this.find(R.id.forecastPressure);
        this.forecastTrendRes = ((Activity) this.weatherView.get()).getString(R.string.forecastTrend);
        this.forecastPressureRes = ((Activity) this.weatherView.get()).getString(R.string.forecastPressure);
        this.highTideRes = ((Activity) this.weatherView.get()).getString(R.string.highTide);
        this.lowTideRes = ((Activity) this.weatherView.get()).getString(R.string.lowTide);
        this.highTide = (TextView) this.find(R.id.highTide);
        this.lowTide = (TextView) this.find(R.id.lowTide);
        this.tideNameTV = (TextView) this.find(R.id.tideName);
        this.tideSwitch = (ToggleButton) this.find(R.id.tideSwitch);
        // The listener redraws tides from weatherData, so toggling before any response arrives
        // only changes the text colour.
        this.setOnCheckedListener(this.tideSwitch);

        this.airPressureGraph = (LineGraphView) this.find(R.id.airPressureGraph);

        // isConnected() reads this, which is why show() must not be called before this method.
        this.connectivityManager = (ConnectivityManager) ((Context) this.weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        this.isCreated = true;
    }

    /**
     * Checked means LAT values and black text, unchecked means NAP values and white text; render()
     * uses the same mapping through !isChecked.
     */
    private void setOnCheckedListener(ToggleButton toggle) {
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    button.setTextColor(Color.BLACK);
                    if (weatherData != null) {
                        ZeeWeerWeatherPresenter.this.setTideData(weatherData.getTideName(), weatherData.getTides(), false);
                    }
                } else {
                    if (weatherData != null) {
                        ZeeWeerWeatherPresenter.this.setTideData(weatherData.getTideName(), weatherData.getTides(), true);
                    }
                    button.setTextColor(Color.WHITE);
                }

            }
        });
    }

    /**
     * Looks the id up in the activity's layout; this needs a live view reference and throws if it
     * has been cleared.
     */
    private View find(int resourceId) {
        return ((Activity) this.weatherView.get()).findViewById(resourceId);
    }

    /**
     * Sets the panel to INVISIBLE rather than GONE and resets both arrows to 0 degrees. The arrows
     * are reset only when doOnCreate has already set the layout.
     */
    @Override
    public void close() {
        if (this.weatherLayout != null) {
            this.weatherLayout.setVisibility(View.INVISIBLE);
            this.waveDirection.setRotation(0);
            this.swellDirection.setRotation(0);
        }
    }

    /**
     * Uses the coordinates as given, with no connectivity check and no location timeout, but still
     * shows the progress dialog first.
     */
    @Override
    public void show(double latitude, double longitude) {
        this.progressDialog = new ProgressDialog((Context) this.weatherView.get());
        this.progressDialog.setMessage(this.oneMomentPlease);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.render(latitude, longitude, null);
    }

    /**
     * Clearing the reference makes the result callback, the broadcast and showDialog return early.
     * The location client is detached and disconnected, but the field keeps the object.
     */
    @Override
    public void detach() {
        this.weatherView.clear();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (this.safeTrxLocationClient != null) {
            this.safeTrxLocationClient.detach();
            this.safeTrxLocationClient.disconnect();
        }
    }

    /**
     * False before doOnCreate, and false after close() sets the panel invisible.
     */
    @Override
    public boolean isVisible() {
        return this.weatherLayout != null && this.weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCreated() {
        return this.isCreated;
    }

    /**
     * Runs once the location client connects. It holds the presenter and the timeout handler
     * weakly, so a slow connection does not keep them alive.
     */
    private static final class ZeeWeerLocatonClientOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {
        private WeakReference<ZeeWeerWeatherPresenter> zeeWeerWeatherPresenterWeakReference;
        private WeakReference<Handler> handlerWeakReference;

        public ZeeWeerLocatonClientOnConnectedAction(ZeeWeerWeatherPresenter zeeWeerWeatherPresenter, Handler locationInterceptHandler) {
            this.zeeWeerWeatherPresenterWeakReference = new WeakReference<ZeeWeerWeatherPresenter>(zeeWeerWeatherPresenter);
            this.handlerWeakReference = new WeakReference<Handler>(locationInterceptHandler);
        }

        /**
         * Asks for exactly one update, with no interval. Priority 100 is the library's
         * high-accuracy level.
         */
        public void executeAction() {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(0L);
            mLocationRequest.setFastestInterval(0L);
            mLocationRequest.setNumUpdates(1);
            mLocationRequest.setPriority(100);
            // When the presenter has already been collected, no location is requested and the
            // pending timeout is left to run; it too finds no presenter and does nothing.
            if (this.zeeWeerWeatherPresenterWeakReference.get() != null) {
                this.zeeWeerWeatherPresenterWeakReference.get().safeTrxLocationClient.requestLocationUpdates(mLocationRequest, new LocationListener() {
                    public void onLocationChanged(Location location) {
                        // On the single fix, the timeout is cancelled first so its error dialog
                        // cannot fire. render() then receives the same handler, and the client is
                        // detached, disconnected and set to null so the next show() creates a new
                        // one.
                        Handler timeoutHandler = ZeeWeerLocatonClientOnConnectedAction.this.handlerWeakReference.get();
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        ((ZeeWeerWeatherPresenter) ZeeWeerLocatonClientOnConnectedAction.this.zeeWeerWeatherPresenterWeakReference.get()).render(location.getLatitude(), location.getLongitude(), (Handler) ZeeWeerLocatonClientOnConnectedAction.this.handlerWeakReference.get());
                        ((ZeeWeerWeatherPresenter) ZeeWeerLocatonClientOnConnectedAction.this.zeeWeerWeatherPresenterWeakReference.get()).safeTrxLocationClient.detach();
                        ((ZeeWeerWeatherPresenter) ZeeWeerLocatonClientOnConnectedAction.this.zeeWeerWeatherPresenterWeakReference.get()).safeTrxLocationClient.disconnect();
                        ((ZeeWeerWeatherPresenter) ZeeWeerLocatonClientOnConnectedAction.this.zeeWeerWeatherPresenterWeakReference.get()).safeTrxLocationClient = null;
                    }
                });
            }

        }
    }

    /**
     * Posted with a 20-second delay by show(); it holds the presenter weakly and does nothing once
     * the presenter has been collected.
     */
    private static final class LocationTimeoutHandler implements Runnable {
        private WeakReference<ZeeWeerWeatherPresenter> zeeWeerWeatherPresenterWeakReference;

        public LocationTimeoutHandler(ZeeWeerWeatherPresenter weatherPresenter) {
            this.zeeWeerWeatherPresenterWeakReference = new WeakReference<ZeeWeerWeatherPresenter>(weatherPresenter);
        }

        public void run() {
            if (this.zeeWeerWeatherPresenterWeakReference.get() != null) {
                this.zeeWeerWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }

}
