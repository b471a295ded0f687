/*
 * Drives the weather feature for one screen: it checks connectivity, gets a single location fix
 * and fetches the forecast for it in a background task. The result goes to the weather layout; a
 * blocking progress dialog shows while it runs, and an alert appears on failure. The screen is
 * held only weakly and is cast to both Activity and Context, so it must be an Activity. Once
 * detach clears it, the timeout and error paths return early. doOnCreate must run before either
 * show method, because it caches the layout, the connectivity service and the wait message.
 */
package ie.velvinor.delphinus.weather.rs;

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

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.task.YrNoWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class YrNoWeatherPresenter implements IWeatherPresenter {

    private SafeTrxLocationClient safeTrxLocationClient;
    private WeakReference<IWeatherView> weatherView;
    private boolean isCreated;
    private ProgressDialog progressDialog;
    private YrNoWeatherLayout weatherLayout;
    private ConnectivityManager connectivityManager;
    private String oneMomentPlease;

    /**
     * The weak reference stops this presenter from keeping the screen reachable, so any get() may
     * return null after detach.
     */
    public YrNoWeatherPresenter(IWeatherView weatherView){
        this.weatherView = new WeakReference<>(weatherView);
    }

    @Override
    public void doOnCreate() {
        // These casts throw ClassCastException if the view is not an Activity.
        this.weatherLayout = ((Activity)this.weatherView.get()).findViewById(R.id.weatherContainer);
        this.connectivityManager = (ConnectivityManager)((Context)this.weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        this.oneMomentPlease = ((Activity)this.weatherView.get()).getString(R.string.simpleOneMomentPlease);
        this.isCreated = true;
    }

    /**
     * A network that is still connecting counts as connected, and having no active network gives
     * false.
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void show() {

        // When offline, neither the progress dialog nor the timer is started; only the
        // connection-required alert appears.
        if (isConnected()) {
            progressDialog = new ProgressDialog((Context) this.weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The handler is bound to the calling thread's looper. The 20 s timeout is cancelled
            // as soon as a location fix arrives, so it covers only the location fix.
            Handler handler = new Handler();
            handler.postDelayed(new LocationTimeoutHandler(this), 20000);

            // A client is created only when none is held, and the fix callback sets it back to
            // null after use.
            if (safeTrxLocationClient == null) {
                safeTrxLocationClient = new SafeTrxLocationClient(((Context) this.weatherView.get()).getApplicationContext());
            }
            safeTrxLocationClient.connect(new YrNoWeatherOnConnectedAction(this, handler));

        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs once the location client connects and asks for one high-accuracy fix with zero
     * interval. The presenter and the timeout handler are held weakly, so a pending connection
     * does not keep them reachable. If the presenter is already gone, no request is made.
     */
    private static final class YrNoWeatherOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {

        private WeakReference<YrNoWeatherPresenter> yrNoWeatherPresenterWeakReference;
        private WeakReference<Handler> handlerWeakReference;

        public YrNoWeatherOnConnectedAction(YrNoWeatherPresenter yrNoWeatherPresenter, Handler handler) {
            this.yrNoWeatherPresenterWeakReference = new WeakReference<>(yrNoWeatherPresenter);
            this.handlerWeakReference = new WeakReference<>(handler);
        }

        @Override
        public void executeAction() {

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            if (yrNoWeatherPresenterWeakReference.get() != null) {
                yrNoWeatherPresenterWeakReference.get().safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Handler timeoutHandler = handlerWeakReference.get();
                        if (timeoutHandler != null) {
                            // Removing every message on the handler stops the pending timeout
                            // before it can show the location error.
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        // The handler is passed on so the fetch callbacks can clear it too. After
                        // that, the client is released and set to null, so the next show builds a
                        // new one.
                        yrNoWeatherPresenterWeakReference.get().render(location.getLatitude(), location.getLongitude(), handlerWeakReference.get());
                        yrNoWeatherPresenterWeakReference.get().safeTrxLocationClient.detach();
                        yrNoWeatherPresenterWeakReference.get().safeTrxLocationClient.disconnect();
                        yrNoWeatherPresenterWeakReference.get().safeTrxLocationClient = null;
                    }
                }
                );
            }
        }
    }

    /**
     * Holds the presenter weakly so the message queued for 20 seconds does not keep it reachable.
     * If the presenter has been collected, the timeout does nothing.
     */
    private static final class LocationTimeoutHandler implements Runnable {
        private WeakReference<YrNoWeatherPresenter> yrNoWeatherPresenterWeakReference;

        public LocationTimeoutHandler(YrNoWeatherPresenter yrNoWeatherPresenter) {
            this.yrNoWeatherPresenterWeakReference = new WeakReference<>(yrNoWeatherPresenter);
        }

        @Override
        public void run() {
            if (yrNoWeatherPresenterWeakReference.get() != null) {
                yrNoWeatherPresenterWeakReference.get().handleLocationTimeout();
            }
        }
    }

    /**
     * Runs when no fix arrived in time: it stops location updates, removes the wait dialog and
     * shows the location error. Nothing happens once detach has cleared the view.
     */
    private void handleLocationTimeout() {
        if (this.weatherView.get() == null) {
            return;
        }
        if (this.safeTrxLocationClient != null){
            this.safeTrxLocationClient.detach();
            this.safeTrxLocationClient.disconnect();
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()){
            this.progressDialog.dismiss();
        }
        showDialog(R.string.weatherLocationErrorMessage, R.string.weatherErrorTitle);
    }

    /**
     * INVISIBLE hides the layout but keeps its space, and isVisible reports false afterwards.
     */
    @Override
    public void close() {
        if (this.weatherLayout != null) {
            this.weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void show(double latitude, double longitude) {
        this.progressDialog = new ProgressDialog((Context) this.weatherView.get());
        this.progressDialog.setMessage(this.oneMomentPlease);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        render(latitude, longitude, null);
    }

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

    @Override
    public boolean isVisible() {
        return this.weatherLayout != null && this.weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isCreated() {
        return this.isCreated;
    }

    /**
     * Starts the background fetch with this presenter's progress dialog and a language code. Both
     * error forms and a null result lead to the same error alert and broadcast, while a non-null
     * result goes to the layout. handler is null when the caller has no timeout to cancel.
     */
    private void render(double latitude, double longitude, Handler handler) {
        new YrNoWeatherTask(
                (Context) this.weatherView.get(),
                new PostActionCommand<YrNoWeatherData>(){

                    @Override
                    public void onError(String message) {
                        removeCallbacksAndDismiss();
                        weatherError();
                    }

                    @Override
                    public void onError(HttpStatus status, String message) {
                        removeCallbacksAndDismiss();
                        weatherError();
                    }

                    // This only clears the timeout handler's pending messages. It does not touch
                    // the progress dialog, which is passed to the task.
                    private void removeCallbacksAndDismiss() {
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }

                    @Override
                    public void executeAction(YrNoWeatherData weatherData) {
                        removeCallbacksAndDismiss();
                        if (weatherData != null) {
                            weatherLayout.render(weatherData);
                        } else {
                            weatherError();
                        }
                    }

                    // Does nothing once the view is gone, because both the alert and the broadcast
                    // need its Context.
                    public void weatherError() {
                        if (weatherView.get() == null) {
                            return;
                        }
                        showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                        broadcastWeatherServiceError();

                    }

                    private void broadcastWeatherServiceError() {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance((Context)weatherView.get());
                        // Sent through LocalBroadcastManager, so only receivers inside this app
                        // process that registered for this action get it.
                        Intent intent = new Intent("safetrx.ACTION_WEATHER_SERVICE_ERROR");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                },
                progressDialog,
                resolveLanguage(),
                latitude,
                longitude).execute();

    }

    /**
     * Maps the app locale's language to a three-letter code: English gives "eng", "nn" gives
     * "nno", and any other language gives "nob". Comparing against new Locale(...).getLanguage()
     * uses the same normalized form that the locale itself reports.
     */
    private String resolveLanguage() {
        String language;
        Locale locale = DelphinusApplication.getInstance((Context) this.weatherView.get()).getLocale();
        if (locale.getLanguage().equals(new Locale("en").getLanguage())) {
            language = "eng";
        } else if (locale.getLanguage().equals(new Locale("nn").getLanguage())) {
            language = "nno";
        } else {
            language = "nob";
        }
        return language;
    }

    /**
     * Shows an alert that cannot be cancelled and whose only button dismisses it, so the user must
     * tap OK. resId is the message and title is the heading.
     */
    private void showDialog(int resId, int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this.weatherView.get());
        builder.setMessage(resId);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
