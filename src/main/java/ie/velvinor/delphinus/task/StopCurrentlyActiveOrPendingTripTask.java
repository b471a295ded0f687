package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.TripState;

import java.util.UUID;

/**
 * Task which handles the ending of a sail plan with the service and updates the local database to
 * mark the trip as closed
 */
public class StopCurrentlyActiveOrPendingTripTask extends PendingPingsSubmitterTask<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults> {

    private static final String TAG = StopCurrentlyActiveOrPendingTripTask.class.getSimpleName();

    private String userId;

    public StopCurrentlyActiveOrPendingTripTask(Activity context, String userId,
                                                PostActionCommand command, String progressMsg) {
        super(context);
        this.userId = userId;
        this.tripDAO = new TripDAO(context);
        this.command = command;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(progressMsg);
    }

    @Override
    public StopSailPlanResults doCall() {
        Bugfender.d(TAG, "Ending currently active or pending trip for userId " + userId);

        // currentTrip may be null. Pending pings are still submitted, but the end call and the
        // local close are skipped.
        TripState currentTrip = tripDAO.getActiveOrPendingTrip();
        // need a transId for these pings
        String transId = UUID.randomUUID().toString();
        try {

            // push anything that hasn't already been pushed up to the server
            submitPendingPingsToServer(currentTrip, transId);

            // call the service and mark the sail plan as closed locally if successful
            if (null != currentTrip) {
                // The trip is closed locally only after endTrip returns without throwing, so a
                // failed server call leaves it open locally.
                serviceClient.endTrip(currentTrip.getTripId(), userId);
                tripDAO.markTripAsClosed();
            }

        } catch (Exception e) {
            Bugfender.w(TAG, "Unable to end sail plan with id " + (null != currentTrip ? currentTrip.getTripId() : null) + ". Cause: " + e.getMessage());
            Log.w(TAG, "Unable to end sail plan with id " + (null != currentTrip ? currentTrip.getTripId() : null) + ". Cause: ", e);
            // Any exception whose text contains "409" yields OPERATOR instead of FAILURE.
            if (e.toString().contains("409")) {
                return new StopSailPlanResults(UploadResultCode.OPERATOR);
            }
            // couldn't post to the service so return a failure result
            return new StopSailPlanResults(UploadResultCode.FAILURE);
        }

        // Returns SUCCESS even when there was no trip, in which case getTrip returns null.
        return new StopSailPlanResults(currentTrip);
    }

    public enum UploadResultCode {
        SUCCESS,
        FAILURE,
        OPERATOR
    }

    public static class StopSailPlanResults {

        private TripState trip;
        private UploadResultCode code;

        public StopSailPlanResults(TripState trip) {
            this.trip = trip;
            code = UploadResultCode.SUCCESS;
        }

        /**
         * Results built from a code alone carry no trip.
         */
        public StopSailPlanResults(UploadResultCode code) {
            this.code = code;
        }

        public TripState getTrip() {
            return trip;
        }

        public void setTrip(TripState trip) {
            this.trip = trip;
        }

        public UploadResultCode getCode() {
            return code;
        }

        public void setCode(UploadResultCode code) {
            this.code = code;
        }

    }

}
