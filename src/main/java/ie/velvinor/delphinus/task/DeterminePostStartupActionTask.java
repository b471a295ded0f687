/*
 * Chooses which screen to open after startup by reconciling the local active trip with the one the
 * server reports. The local trip is looked up first as the user's normal trip, then as a
 * performance trip. If the two ids agree, the matching trip screen class is returned. Otherwise
 * any mismatched trip is ended on its side and the application's launch decision is returned
 * instead. The chosen class reaches the command through onSuccess.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.repository.AppPreferences;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class DeterminePostStartupActionTask extends DelphinusRoboAsyncTask<Class> {
    private static final String TAG = DeterminePostStartupActionTask.class.getSimpleName();

    private String activeServerTripId;
    private String userId;

    public DeterminePostStartupActionTask(Activity activity, String activeServerTripId, String userId, PostActionCommand command, String loadingMessage) {
        super(activity);
        this.command = command;
        this.activeServerTripId = activeServerTripId;
        this.userId = userId;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(loadingMessage);
        progressDialog.setCancelable(false);
        // Replaces the shared instance set in the base initializer with a new TripDAO for this
        // task.
        tripDAO = new TripDAO(getContext());
    }

    @Override
    public Class doCall() {
        //decide if it's a normal trip or a perf trip
        String activeTripId = tripDAO.getActiveTripIdByUserId(userId);
        boolean isPerformanceMode = false;
        Class cls = null;

        // A normal trip for the user takes precedence. A performance trip is looked up only when
        // no normal trip exists.
        if(activeTripId == null) {
            PerformanceTrip activePerformanceTrip = tripDAO.getActivePerformanceTrip();
            if(activePerformanceTrip != null) {
                activeTripId = activePerformanceTrip.getTripId();
                cls = PerformanceModeActivity.class;
                isPerformanceMode = true;
            }
        }
        else {
            cls = TripInProgressActivity.class;
        }

        // Both ids being null also takes this branch: nothing is ended and the launch decision is
        // used. Example: local A with server null ends A locally, and server B with no local trip
        // ends B on the server.
        if(activeServerTripId == null || !activeServerTripId.equals(activeTripId)) {

            if(activeTripId != null){
                // the local active trip doesn't match the server's, end it locally
                Bugfender.d(TAG, "Client has a rogue active trip id. Ending " + activeTripId);
                // Clears the trip from preferences as well as from the trip store, passing along
                // whether it was a performance trip.
                AppPreferences.getInstance(context).removeTrip();
                tripDAO.endTrip(activeTripId, isPerformanceMode);
            }
            if(activeServerTripId != null){
                // the server's active trip doesn't match the local one, end it on the server
                Bugfender.d(TAG, "Server has a rogue active trip id. Ending " + activeServerTripId);
                try {
                    // A failure to end the server trip is logged and ignored. The exception is a
                    // 409 Conflict, which is rethrown so onException passes the status to the
                    // command.
                    serviceClient.endTrip(activeServerTripId, userId);
                } catch (Exception e) {
                    Bugfender.w(TAG, "Unable to end rogue trip id " +activeServerTripId + ". Cause: " +e.getMessage());
                    if(e instanceof RestClientException) {
                        Exception innerException = (Exception)((RestClientException)e).getMostSpecificCause();
                        if(innerException instanceof HttpStatusCodeException) {
                            if(HttpStatus.CONFLICT.equals(((HttpStatusCodeException) innerException).getStatusCode())) {
                                //409 Conflict is passed on to the caller
                                throw (RestClientException)e;
                            }
                        }
                    }
                }
            }
            //Launch
            DelphinusApplication delphinusApplicationInstance = DelphinusApplication.getInstance(getContext());
            // On any mismatch the trip screen is replaced by whatever the application's launch
            // method returns.
            cls = delphinusApplicationInstance.launch();
        }
        // else We're 'ok to proceed' and continue with the current/existing flow
        return cls;
    }

}
