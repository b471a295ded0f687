/*
 * Connects the screen to the UK weather view through IWeatherPresenter. doOnCreate must run first:
 * it takes the connectivity manager, a progress message and the UkMetOfficeWeatherLayout from the
 * view, which is cast to Activity and Context. show checks connectivity, opens a non-cancelable
 * progress dialog and runs UkMetWeatherTask. The task's callback either renders the report or
 * shows an error dialog. detach drops the view reference and dismisses a showing progress dialog.
 */
package ie.velvinor.delphinus.weather.uk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.UkMetWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class UkMetOfficeWeatherPresenter implements IWeatherPresenter {

    /**
     * Must be an Activity, since it is cast to Activity and Context throughout; detach sets it to
     * null.
     */
    private IWeatherView weatherView;
    private UkMetOfficeWeatherLayout weatherLayout;

    /**
     * Set only by doOnCreate and never reset, so isCreated reports whether doOnCreate has run at
     * least once.
     */
    private boolean isCreated;
    private ProgressDialog progressDialog;

    private String oneMomentPlease;

    private ConnectivityManager connectivityManager;

    public UkMetOfficeWeatherPresenter(IWeatherView view) {
        weatherView = view;
    }
    @Override
    public void doOnCreate() {
        // isConnected uses this manager, so calling show before doOnCreate fails with a null
        // reference.
        this.connectivityManager = (ConnectivityManager)((Context)weatherView).getSystemService(Context.CONNECTIVITY_SERVICE);

        this.oneMomentPlease = ((Activity)weatherView).getString(R.string.simpleOneMomentPlease);
        weatherLayout = (UkMetOfficeWeatherLayout)((Activity)weatherView).findViewById(R.id.weatherContainer);
        isCreated = true;
    }

    @Override
    public boolean isVisible() {
        return weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void close() {
        if (weatherLayout != null) {
            weatherLayout.hide();
        }
    }

    @Override
    public void show() {
        if (isConnected()) {
            // The dialog is passed to the task together with the callback, and the field lets
            // detach dismiss it later.
            progressDialog = new ProgressDialog((Context)weatherView);
            progressDialog.setMessage(oneMomentPlease);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new UkMetWeatherTask((Context)weatherView, new PostActionCommand<UkMetOfficeReport>() {
                @Override
                public void onError(String tag) {
                    // Both error callbacks show the same dialog. showDialog returns early after
                    // detach, so a late failure shows nothing.
                    UkMetOfficeWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                }

                @Override
                public void onError(HttpStatus status, String content) {
                    UkMetOfficeWeatherPresenter.this.showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
                }

                @Override
                public void executeAction(UkMetOfficeReport ukMetOfficeReport) {
                    UkMetOfficeWeatherPresenter.this.weatherLayout.render(ukMetOfficeReport);
                }
            } , progressDialog).execute();
        }
        else {
            showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
        }
    }

    @Override
    public void show(double lat, double lon) {
        show();
    }

    @Override
    public void detach() {
        // After this, show must not be called, since it casts weatherView to Context; showDialog
        // then does nothing.
        this.weatherView = null;
        // Dismisses only a dialog that is still on screen, so calling detach twice or after
        // completion does nothing here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Shows a non-cancelable alert whose only button, OK, dismisses it. Nothing is shown once
     * detach has cleared weatherView.
     */
    private void showDialog(int msg, int title) {
        if (weatherView == null) return;
        new AlertDialog.Builder((Context)weatherView)
                .setMessage(msg)
                .setTitle(title)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .create()
                .show();
    }

    private boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so the request may be started
        // before the link is fully up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
