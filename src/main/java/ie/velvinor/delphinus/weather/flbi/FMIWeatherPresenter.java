/*
 * Runs the weather screen's flow: it finds the device position, fetches a forecast for it and
 * shows the result or an error dialog. doOnCreate must run first, because show() relies on the
 * layout, the connectivity manager and the progress message it stores. show() checks connectivity,
 * opens a non-cancelable progress dialog, arms a 20 second timeout on a Handler and connects the
 * location client. Once connected, the client asks for one fix; the fix cancels the timeout,
 * passes the position to render and releases the client. render starts FMIWeatherTask with the
 * same progress dialog; its callbacks clear the handler and then either draw the forecast or show
 * an error and send a local broadcast. show(latitude, longitude) skips connectivity and location
 * and goes straight to render.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.task.FMIWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class FMIWeatherPresenter implements IWeatherPresenter {
    /**
     * Held weakly. detach clears it, and after that showDialog and the error broadcast return
     * without doing anything.
     */
    private WeakReference<IWeatherView> weatherView;
    private FMIWeatherLayout weatherLayout;
    /**
     * Created lazily in show() and reused on later calls. It is set to null only after a location
     * fix, so the next show() builds a new one.
     */
    private SafeTrxLocationClient safeTrxLocationClient;
    private ConnectivityManager connectivityManager;
    private String oneMomentPlease;
    /**
     * Set only by doOnCreate and read by isCreated().
     */
    private boolean isCreated;
    /**
     * Replaced on each show call. The instance is handed to FMIWeatherTask and dismissed by
     * handleLocationTimeout or detach if it is still showing.
     */
    private ProgressDialog progressDialog;

    public FMIWeatherPresenter(IWeatherView weatherView){
        this.weatherView = new WeakReference<>(weatherView);
    }

    @Override
    public void doOnCreate() {
        // These casts require the view to be an Activity as well as an IWeatherView.
        this.weatherLayout = (FMIWeatherLayout)((Activity)weatherView.get()).findViewById(R.id.weatherContainer);
        this.connectivityManager = (ConnectivityManager) ((Context) weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        this.oneMomentPlease = ((Activity)weatherView.get()).getString(R.string.simpleOneMomentPlease);
        this.isCreated = true;
    }

    private boolean isConnected(){
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline. A network that is still
        // connecting counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void show() {
        if(isConnected()){
            progressDialog = new ProgressDialog((Context) weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // new Handler() binds to the calling thread's looper, so show() must be called from a
            // looper thread. After 20000 ms the timeout releases the location client and shows an
            // error, unless the fix or the task's callbacks remove it first.
            Handler handler = new Handler();
            handler.postDelayed(new LocationTimeoutHandler(this), 20000L);

            // The client survives a timeout (it is disconnected there but not nulled), so a
            // repeated show() reconnects the same instance.
            if(safeTrxLocationClient == null){
                safeTrxLocationClient = new SafeTrxLocationClient(((Context) weatherView.get()).getApplicationContext());
            }

            // The timeout handler goes to the connected action so the location listener can cancel
            // the timeout when a fix arrives.
            safeTrxLocationClient.connect(new FMIWeatherOnConnectedAction(this,handler));
        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs on the handler's looper 20000 ms after show(), unless its callbacks were removed first.
     * The client is disconnected but kept.
     */
    private void handleLocationTimeout() {
        if(safeTrxLocationClient != null){
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * Starts the FMIWeatherTask for the given location
     * @param latitude location parameter
     * @param longitude location parameter
     * @param handler Location timeout handler whose callbacks are removed once the task reports back
     */
    private void render(double latitude, double longitude, final Handler handler){
        // The handler is null when render is reached through show(latitude, longitude), because
        // there is no timeout to cancel in that case.
        FMIWeatherTask weatherTask = new FMIWeatherTask((Context) weatherView.get(), new PostActionCommand<FMIForecasts>(){
            @Override
            public void onError(String errorMessage) {
                removeCallbacksAndDismiss();
                FMIWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            @Override
            public void onError(HttpStatus statusCode, String errorMessage) {
                removeCallbacksAndDismiss();
                FMIWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            // Sends a local broadcast so other components in the app learn that the weather
            // service failed. It is skipped once the view has been detached.
            private void broadcastWeatherServiceError(){
                if(weatherView.get() == null){
                    return;
                }
                Intent intent = new Intent("safetrx.ACTION_WEATHER_SERVICE_ERROR");
                LocalBroadcastManager.getInstance((Context) weatherView.get()).sendBroadcast(intent);
            }

            // Runs first in every callback. It removes the pending timeout so
            // handleLocationTimeout cannot show a second error after the task has already
            // reported.
            private void removeCallbacksAndDismiss(){
                if(handler != null){
                    // A null token removes every callback and message on this handler, including
                    // the LocationTimeoutHandler runnable.
                    handler.removeCallbacksAndMessages(null);
                }
            }

            @Override
            public void executeAction(FMIForecasts data) {
                removeCallbacksAndDismiss();
                // weatherLayout is the container found in doOnCreate.
                weatherLayout.render(data);
            }
        },progressDialog,latitude,longitude);
        weatherTask.execute();
    }

    @Override
    public void close() {
        if(weatherLayout != null) {
            // INVISIBLE hides the forecast but keeps its space in the layout. isVisible() then
            // returns false.
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void show(double latitude, double longitude) {
        // There is no connectivity check, no location lookup and no timeout here; the given
        // coordinates go straight to the task.
        progressDialog = new ProgressDialog((Context) weatherView.get());
        progressDialog.setMessage(oneMomentPlease);
        progressDialog.setCancelable(false);
        progressDialog.show();
        render(latitude, longitude, null);
    }

    @Override
    public void detach() {
        // Cleared first, so any callback that fires later finds no view and skips its dialog or
        // broadcast.
        this.weatherView.clear();
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(safeTrxLocationClient != null){
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
    }

    @Override
    public boolean isVisible() {
        // False both before doOnCreate and when no view has the id weatherContainer.
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Holds the presenter and the timeout handler weakly, so a pending connection does not keep
     * either of them alive.
     */
    private static final class FMIWeatherOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {
        private WeakReference<FMIWeatherPresenter> fmiWeatherPresenterWeakReference;
        private WeakReference<Handler> handlerWeakReference;

        public FMIWeatherOnConnectedAction(FMIWeatherPresenter presenter, Handler locationTimeoutHandler) {
            this.fmiWeatherPresenterWeakReference = new WeakReference<>(presenter);
            this.handlerWeakReference = new WeakReference<>(locationTimeoutHandler);
        }

        @Override
        public void executeAction() {
            // Interval 0, one update and high accuracy ask for a single precise fix as soon as
            // possible.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // If the presenter has been collected, no location is requested.
            if(fmiWeatherPresenterWeakReference.get() != null){
                fmiWeatherPresenterWeakReference.get().safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener(){
                    @Override
                    public void onLocationChanged(Location location) {
                        // Cancels the timeout before rendering, so handleLocationTimeout cannot
                        // fire once a fix has arrived.
                        Handler timeoutHandler = handlerWeakReference.get();
                        if(timeoutHandler != null){
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        // The same handler goes to the task's callbacks. If it has been collected
                        // it arrives as null, and those callbacks skip the removal.
                        fmiWeatherPresenterWeakReference.get().render(location.getLatitude(), location.getLongitude(), handlerWeakReference.get());
                        fmiWeatherPresenterWeakReference.get().safeTrxLocationClient.detach();
                        fmiWeatherPresenterWeakReference.get().safeTrxLocationClient.disconnect();
                        // Nulled so that the next show() builds a new client instead of reusing
                        // this disconnected one.
                        fmiWeatherPresenterWeakReference.get().safeTrxLocationClient = null;
                    }
                });
            }
        }
    }

    /**
     * Posted with a 20000 ms delay by show(). It does nothing if the presenter has been collected.
     */
    private static final class LocationTimeoutHandler implements Runnable {
        private WeakReference<FMIWeatherPresenter> fmiWeatherPresenterWeakReference;

        public LocationTimeoutHandler(FMIWeatherPresenter fmiWeatherPresenter) {
            this.fmiWeatherPresenterWeakReference = new WeakReference<>(fmiWeatherPresenter);
        }

        @Override
        public void run() {
            if(fmiWeatherPresenterWeakReference.get() != null){
                fmiWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }

    /**
     * Builds a non-cancelable alert whose single OK button only dismisses it. It is skipped after
     * detach.
     */
    private void showDialog(int messageId, int titleId) {
        if(weatherView.get() == null){
            return;
        }
        // Show error dialog
        AlertDialog dialog = new AlertDialog.Builder((Context) weatherView.get())
                .setMessage(messageId)
                .setTitle(titleId)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface miDialog, int which) {
                        if (miDialog != null) {
                            miDialog.dismiss();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
