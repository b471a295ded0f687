/*
 * Runs as a JobIntentService job under JOB_ID 1; enqueueWork is the way to schedule it. Each job
 * builds a TripDAO. An active or pending sail trip takes precedence over an active performance
 * trip. The chosen tracking service is started in the foreground from API 26, with the performance
 * service told to use performance mode.
 */
package ie.velvinor.delphinus.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.datastore.TripDAO;

/**
 * This {@link JobIntentService} starts the {@link TrackTripService} or the
 * {@link TrackPerformanceTripService} when the user has a trip that still needs tracking.
 */
public class StartTrackingIfNeededService extends JobIntentService {

    public static final String TAG = StartTrackingIfNeededService.class.getSimpleName();

    /**
     * JobIntentService needs the same job id for every enqueue of this class, so all callers go
     * through enqueueWork.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartTrackingIfNeededService.class, JOB_ID, work);
    }

    /**
     * Checks {@link TripDAO#getActiveOrPendingTrip()} and then
     * {@link TripDAO#getActivePerformanceTrip()}, and starts the matching tracking service
     * for the first one that returns a trip.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        TripDAO tripDao = new TripDAO(this);
        if (tripDao.getActiveOrPendingTrip() != null) {
            Bugfender.d(TAG, "Delphinus user has a pending or active trip. Restarting point tracking process");
            Intent trackingIntent = new Intent(getApplicationContext(), TrackTripService.class);
            // From API 26 a background start needs startForegroundService, and the started service
            // must then call startForeground; TrackPerformanceTripService does this in
            // createNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(trackingIntent);
            } else {
                startService(trackingIntent);
            }
        }
        else if (tripDao.getActivePerformanceTrip() != null) {
            Bugfender.d(TAG, "Delphinus user has an active performance trip. Restarting point tracking process");
            Intent trackingIntent = new Intent(getApplicationContext(), TrackPerformanceTripService.class);
            // Passes the performance mode key as an extra on the tracking intent.
            trackingIntent.putExtra("safetrx.TRACKING_MODE_EXTRA", "safetrx.PERFORMANCE_MODE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(trackingIntent);
            } else {
                startService(trackingIntent);
            }
        }
        else {
            Bugfender.d(TAG, "Delphinus user does NOT have a pending or active trip. Ignoring restart of trip tracking process.");
        }
    }

}
