/*
 * Ends the active performance trip in order: it sends any pending pings, ends the trip on the
 * server, stops the tracking service, finalises the trip locally and marks it for upload. The
 * outcome is an UploadResult whose code tells the command what happened. The whole sequence runs
 * under a static lock, so two instances in one process never finalise at once. With no network it
 * returns FAILURE without touching anything. Server errors saying the trip is gone, missing or in
 * conflict are treated as already handled.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

public class EndAndUploadPerformanceTripTask extends PendingPingsSubmitterTask<Boolean> {

    /**
     * Shared by all instances, so the end-and-upload sequence runs one at a time across the
     * process.
     */
    private static final Object lock = new Object();

    /**
     * This task's own connectivity manager, used by the overriding isConnected.
     */
    private final ConnectivityManager connectivityManager;

    private SafeTrxLocationClient safeTrxLocationClient;

    public EndAndUploadPerformanceTripTask(Context context) {
        this(context, null);
    }

    public EndAndUploadPerformanceTripTask(Context context, PostActionCommand command) {
        super(context);
        this.command = command;
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public UploadResult doCall() {
        try {
            if(isConnected()) {
                synchronized (lock) {
                    PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();

                    // Pings are counted before submission. A count of zero later yields EMPTY
                    // instead of SUCCESS.
                    List trips = tripDAO.getAllTripPings(performanceTrip.get_id());
                    final int pingCount = trips.size();

                    List<SinglePing> pendingPerfPings = tripDAO.getAllPendingTransmissionPerfPings(performanceTrip.get_id());

                    try {
                        if (pendingPerfPings != null && !pendingPerfPings.isEmpty()) {
                            // Pending pings are sent before the end call, while the trip is still
                            // open on the server.
                            submitPendingPerformanceSafetyPingsToServer(performanceTrip.getTripId(), pendingPerfPings);
                        }

                        serviceClient.endTrip(performanceTrip.getTripId(), performanceTrip.getUserId());
                    } catch (Exception e) {
                        // Only 410, 404 and 409 are absorbed by handleException, and the message
                        // text then picks the code. A message containing 409 gives OPERATOR_CLOSED
                        // and one containing 205 gives USER_CLOSED; a 404 message gives
                        // ALREADY_UPLOADED. Any other error gives FAILURE and leaves the trip
                        // active locally.
                        if(handleException(e, performanceTrip.get_id(), performanceTrip.getTripId(), pendingPerfPings)) {
                            if (e.getMessage().matches(".*409.*")) {
                                return new UploadResult(UploadResultCode.OPERATOR_CLOSED);
                            } else if(e.getMessage().matches(".*205.*")) {
                                return new UploadResult(UploadResultCode.USER_CLOSED);
                            }
                            else {
                                return new UploadResult(UploadResultCode.ALREADY_UPLOADED);
                            }
                        } else {
                            return new UploadResult(UploadResultCode.FAILURE);
                        }
                    }

                    // The tracking service is stopped only after the server accepted the end, so a
                    // failed end keeps tracking running.
                    Intent trackPerformanceTripService = new Intent(context, TrackPerformanceTripService.class);
                    context.stopService(trackPerformanceTripService);

                    PerformanceTrip finalisedPerformanceTrip = tripDAO.stopPerformanceTrip();

                    AppPreferences appPreferences = AppPreferences.getInstance(context);
                    // A trip that ends while an emergency or assistance trip is active is tagged
                    // as such instead of being queued for upload.
                    if(appPreferences.hasActiveEmergencyTrip() || appPreferences.hasActiveAssistanceTrip()) {
                        tripDAO.markPerformanceTripWithStatus(performanceTrip.get_id(), "emergency_trip");
                    }
                    else {
                        tripDAO.markPerformanceTripWithStatus(performanceTrip.get_id(), "pending_upload");
                    }
                    // SUCCESS needs both a non-zero ping count and a finalised trip. Otherwise the
                    // code is EMPTY, still carrying the finalised trip, which may be null.
                    return pingCount != 0 && finalisedPerformanceTrip != null
                            ? new UploadResult(finalisedPerformanceTrip, UploadResultCode.SUCCESS)
                            : new UploadResult(finalisedPerformanceTrip, UploadResultCode.EMPTY);
                }
            } else {
                return new UploadResult(UploadResultCode.FAILURE);
            }
        } catch (Exception e) {
            // Any unexpected failure, such as having no active performance trip, becomes FAILURE
            // here rather than reaching onException.
            Bugfender.e(TAG, "Failure when trying to stop a trip " +e.getMessage());
            Log.e(TAG, "Failure when trying to stop a trip", e);
            return new UploadResult(UploadResultCode.FAILURE);
        }
    }

    /**
     * Returns true only for an HTTP status error of 410, 404 or 409. In those cases the pending
     * pings are marked submitted and the trip upload_complete. For anything else it returns false
     * and changes nothing.
     */
    private boolean handleException(Exception e, String tripRowId, String tripId, List<SinglePing> pendingPerfPings) {
        if(e instanceof RestClientException) {
            Exception innerException = (Exception)((RestClientException)e).getMostSpecificCause();
            if(innerException instanceof HttpStatusCodeException) {
                if(((HttpStatusCodeException) innerException).getStatusCode().equals(HttpStatus.GONE)
                        || ((HttpStatusCodeException) innerException).getStatusCode().equals(HttpStatus.NOT_FOUND)
                        || ((HttpStatusCodeException) innerException).getStatusCode().equals(HttpStatus.CONFLICT)) {
                    tripDAO.markPendingPerfPingsAs(pendingPerfPings, tripId, "submitted");
                    tripDAO.markPerformanceTripWithStatus(tripRowId, "upload_complete");
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected(){
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Pairs the outcome code with the finalised trip. The trip is set only on the SUCCESS and
     * EMPTY paths.
     */
    public static class UploadResult {
        private PerformanceTrip performanceTrip;
        private UploadResultCode code;

        public UploadResult(UploadResultCode code) {
            this.code = code;
        }

        public UploadResult(PerformanceTrip performanceTrip, UploadResultCode code) {
            this.performanceTrip = performanceTrip;
            this.code = code;
        }

        public PerformanceTrip getPerformanceTrip() {
            return performanceTrip;
        }

        public void setPerformanceTrip(PerformanceTrip performanceTrip) {
            this.performanceTrip = performanceTrip;
        }

        public UploadResultCode getCode() {
            return code;
        }

        public void setCode(UploadResultCode code) {
            this.code = code;
        }
    }

    public enum UploadResultCode {
        SUCCESS, FAILURE, ALREADY_UPLOADED, EMPTY, OPERATOR_CLOSED, USER_CLOSED
    }

}
