/*
 * Drives the DWD weather feature for an activity that implements IWeatherView. doOnCreate must run
 * before show, because it looks up the layout, the connectivity service and the progress text
 * through that activity. show checks connectivity, opens a non-cancelable progress dialog and
 * starts a DWDWeatherTask, whose callback renders the forecast into the layout or reports an
 * error. The view is held weakly and cleared by detach, after which error dialogs and broadcasts
 * are skipped.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * WeatherLayout interaction handling.
 */
public class DWDWeatherPresenter implements IWeatherPresenter {

    private DWDWeatherLayout weatherLayout;

    private ConnectivityManager connectivityManager;

    /**
     * Held weakly so this presenter does not keep the activity alive; get returns null after
     * detach.
     */
    private WeakReference<IWeatherView> weatherView;

    private boolean isCreated;

    private String oneMomentPlease;

    /**
     * Created anew on each show and handed to the task; detach dismisses the latest one if it is
     * still showing.
     */
    private ProgressDialog progressDialog;

    public DWDWeatherPresenter(final IWeatherView weatherView) {
        this.weatherView = new WeakReference<IWeatherView>(weatherView);
    }

    @Override
    public void doOnCreate() {
        // The IWeatherView must be an Activity whose content holds a DWDWeatherLayout with id
        // weatherContainer, or these casts fail.
        weatherLayout = (DWDWeatherLayout)((Activity) weatherView.get()).findViewById(R.id.weatherContainer);
        connectivityManager = (ConnectivityManager)((Context)weatherView.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
        oneMomentPlease = ((Activity) weatherView.get()).getString(R.string.simpleOneMomentPlease);
        this.isCreated = true;
    }

    /**
     * A connection that is still being set up also counts as connected, and no active network
     * counts as offline.
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean isVisible() {
        // Not visible when not created.
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        // Avoid trying to hide when not created.
        if(weatherLayout != null) {
            // INVISIBLE keeps the layout's space, and isVisible returns false afterwards.
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void show() {
        // Uses connectivityManager, which stays null until doOnCreate has run.
        if(isConnected()) {
            progressDialog = new ProgressDialog((Context) weatherView.get());
            progressDialog.setMessage(oneMomentPlease);
            // Not cancelable, so the back key cannot close it while the fetch runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
            render();
        } else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    /**
     * Runs the fetch through DWDWeatherTask.execute, and the anonymous command receives the
     * outcome. Both error callbacks show the error dialog and send a local broadcast. A result is
     * rendered only when it is non-null and valid; otherwise only the dialog is shown, without a
     * broadcast.
     */
    private void render() {
        new DWDWeatherTask((Context)weatherView.get(), new PostActionCommand<DWDForecast>() {

            @Override
            public void onError(String message) {
                DWDWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            private void broadcastWeatherServiceError() {
                final Context context = (Context) DWDWeatherPresenter.this.weatherView.get();
                if (context == null) {
                    return;
                }
                // The local broadcast reaches only receivers inside this app that are registered
                // for that action.
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("safetrx.ACTION_WEATHER_SERVICE_ERROR"));
            }

            @Override
            public void onError(HttpStatus status, String message) {
                DWDWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                broadcastWeatherServiceError();
            }

            @Override
            public void executeAction(DWDForecast result) {
                if(result != null && result.isValid()) {
                    DWDWeatherPresenter.this.weatherLayout.render(result);
                } else {
                    DWDWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                }
            }
        }, progressDialog).execute();
    }


    /**
     * The coordinates are not used; this behaves exactly like show().
     */
    @Override
    public void show(final double latitude, final double longitude) {
        this.show();
    }

    @Override
    public void detach() {
        // Clearing the view first makes later callbacks find no context, so they skip their dialog
        // and broadcast.
        weatherView.clear();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Takes string resource ids and returns silently once the view has been cleared.
     */
    private void showDialog(final int message, final int title) {
        final Context context = (Context) weatherView.get();
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(R.string.OK,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create().show();
    }
}
