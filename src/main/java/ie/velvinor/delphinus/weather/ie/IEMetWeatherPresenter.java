/*
 * Drives the weather screen for an activity that implements IWeatherView. doOnCreate must run
 * before show, since it sets up the connectivity manager, the progress message and the
 * IEMetWeatherLayout that later calls use. show checks the network, then runs an IEMetWeatherTask
 * whose callback renders the report into the layout or, on error, shows an alert. Without a
 * network, show displays a connection-required alert instead. detach drops the view reference, so
 * error callbacks that arrive afterwards do nothing.
 */
package ie.velvinor.delphinus.weather.ie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.meteireann.IEMetWeatherTask;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class IEMetWeatherPresenter implements IWeatherPresenter {

  /**
   * Cast to both Context and Activity throughout, so the object passed in must be an Activity.
   */
  private IWeatherView weatherView;
  private IEMetWeatherLayout weatherLayout;
  private ConnectivityManager connectivityManager;

  private boolean isCreated;
  
  private String oneMomentPlease;

  private ProgressDialog progressDialog;

  public IEMetWeatherPresenter(IWeatherView weatherView) {
    this.weatherView = weatherView;
  }

  @Override
  public void doOnCreate() {
    connectivityManager =
      (ConnectivityManager) ((Context) this.weatherView).getSystemService(Context.CONNECTIVITY_SERVICE);

    oneMomentPlease = ((Activity) this.weatherView).getString(R.string.simpleOneMomentPlease);
    weatherLayout = (IEMetWeatherLayout) ((Activity) this.weatherView).findViewById(R.id.weatherContainer);
    isCreated = true;
  }

  @Override public boolean isVisible() {
    return (weatherLayout != null && weatherLayout.getVisibility() == View.VISIBLE);
  }

  @Override public void close() {
    if (weatherLayout != null) {
      weatherLayout.hide();
    }
  }

  @Override
  public void show() {
     if (isConnected()) {
      progressDialog = new ProgressDialog((Context) this.weatherView);
      progressDialog.setMessage(oneMomentPlease);
      // Non-cancelable, so the user can't dismiss it while the task runs; the same dialog is
      // handed to the task.
      progressDialog.setCancelable(false);
      progressDialog.show();
      IEMetWeatherTask weatherTask =
        new IEMetWeatherTask((Context) this.weatherView, new PostActionCommand<IEMetReport>() {

          @Override
          public void executeAction(IEMetReport report) {
            weatherLayout.render(report);
          }

          @Override
          public void onError(HttpStatus httpStatus, String errorMessage) {
            // Error callbacks return early after detach, because showDialog needs the view as its
            // Context.
            if (weatherView == null) return;
            showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
          }

          @Override
          public void onError(String errorMessage) {
            if (weatherView == null) return;
            showDialog(R.string.weatherErrorMessage, R.string.weatherErrorTitle);
          }

        }, progressDialog);
      weatherTask.execute();
    }
    else {
      showDialog(R.string.connectionRequiredForFeature, R.string.dataConnectionRequiredTitle);
    }
  }

  @Override
  public void show(double latitude, double longitude) {
     // The coordinates are ignored, and the same request as show() runs.
     show();
  }

  /**
   * Clears the view reference and closes the progress dialog; isCreated stays true.
   */
  @Override
  public void detach() {
    this.weatherView = null;
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public boolean isCreated() {
    return this.isCreated;
  }

  private void showDialog(int message, int title) {
    AlertDialog dialog = new AlertDialog.Builder((Context) this.weatherView)
       .setMessage(message)
       .setTitle(title)
       .setCancelable(false)
       .setNeutralButton(R.string.OK,
         new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int whichButton) {
             if (dialog != null) {
               dialog.dismiss();
             }
           }
       })
      .create();

     dialog.show();
  }

  private boolean isConnected() {
    // getActiveNetworkInfo returns null when there is no active network, which counts as
    // disconnected; a network that is still connecting counts as connected.
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }
}
