package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationResult;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.DelphinusPingService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import safetrx.R;

/**
 * Logs each received location as a performance ping of the active performance trip and, if it satisfies
 * the conditions (a timed interval setting, the first ping of the trip or a minimum distance since the
 * last transmitted ping), starts the DelphinusPingService to transmit the trip point.
 */
public abstract class AbstractTrackOnlyModeLocationChangedReciever extends BroadcastReceiver {
    public static final float MAX_ACCEPTABLE_ACCURACY = 50f;
    /**
     * Static so all subclasses and async tasks share it; read and written only under the class
     * lock in onReceive. Null means nothing has been transmitted since reset(), which forces the
     * next ping out.
     */
    private static Float lastTransmittedDistance;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // extractResult returns null when the intent carries no LocationResult; doOnReceive still
        // runs below.
        if (LocationResult.extractResult(intent) != null) {
            final Location location = LocationResult.extractResult(intent).getLastLocation();
            if (location != null) {

                // Runs off the main thread, so doOnReceive below may run before the ping is
                // logged.
                new DelphinusRoboAsyncTask<Void>((context)) {

                    @Override
                    public Void doCall() throws GeneralException {
                        int trackModeRecordingInterval = DelphinusApplication.getInstance(context).getTrackModeRecordingInterval();
                        SinglePing ping = new SinglePing(location, null, BatteryLevelUtil.getRealTimeBatteryLevel(context), null,
                                getNetworkName(), getSignalStrength(), trackModeRecordingInterval);
                        PingStateDecorator decorator = PingStateDecorator.getInstance(context, ping);
                        ping = decorator.build();

                        PerformanceTrip trip = tripDAO.getActivePerformanceTrip();
                        // Logging, comparing and updating lastTransmittedDistance under one lock
                        // stops two concurrent tasks from comparing against the same old distance
                        // and both transmitting.
                        synchronized (AbstractTrackOnlyModeLocationChangedReciever.class) {
                            // The returned ping supplies the id and cumulative distance used
                            // below.
                            ping = tripDAO.logPerfPing(trip, ping, "");

                            if (shouldTransmitTripPointNow(ping, lastTransmittedDistance, context)) {
                                // Recorded before the service starts, so the next comparison is
                                // against this point.
                                lastTransmittedDistance = ping.getCumulativeDistance();
                                Intent progressReportIntent = new Intent("trip_in_progress_report");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(progressReportIntent);
                                Intent serviceIntent = new Intent(context, DelphinusPingService.class);

                                serviceIntent.putExtra("location", location);
                                serviceIntent.putExtra("trip_point_id", ping.get_id());
                                serviceIntent.putExtra("trip_id", trip.getTripId());
                                serviceIntent.putExtra("safetrx.PERFORMANCE_MODE", true);

                                context.startService(serviceIntent);
                            }
                            return null;
                        }
                    }


                }.execute();
            }
        }
        // Called for every broadcast, including ones with no location.
        doOnReceive(context, intent);
    }

    /*
     * A trip point is transmitted if no distance has been transmitted yet, or if the timed interval
     * setting is active, or if this is the first ping of the trip, or if the cumulative distance
     * recorded exceeds the last transmitted cumulative distance by the configured threshold.
     */
    private boolean shouldTransmitTripPointNow(SinglePing trackedPoint, Float lastTransmittedPoint, Context context) {
        // Without a context nothing is sent and lastTransmittedDistance is left unchanged.
        if (context == null) return false;

        if (lastTransmittedPoint == null) {
            return true;
        }

        // E.g. cumulative 1750 after a last transmitted 1200 gives 550, which is then compared to
        // the resource threshold.
        float distance = trackedPoint.getCumulativeDistance() - lastTransmittedPoint;
        boolean timedInterval = isTimedInterval(context);
        return (timedInterval || isFirstPing(distance) || minDistanceAchieved(distance, context));

    }

    private boolean minDistanceAchieved(float distance, Context context) {
        // Reaching the threshold exactly counts as achieved.
        return (distance >= context.getResources().getInteger(R.integer.sendPerfPingToServerInterval));
    }

    // distance will be -9999f if this is the first ping for a trip
    // the first ping for a trip should always be transmitted
    private boolean isFirstPing(float distance) {
        // Exact float comparison on the difference, so it matches only when cumulative distance
        // minus the last transmitted value is exactly -9999.
        return distance == -9999;
    }

    /**
     * Returns true if the track only frequency preference saved in Shared Preferences is 0%, 33% or 66%.
     */
    private boolean isTimedInterval(Context context) {
        int recordFrequencyPercent = AppPreferences.getInstance(context).getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");
        // Any other stored percentage, e.g. 100, leaves sending to the first-ping and distance
        // rules.
        return (recordFrequencyPercent == 0 || recordFrequencyPercent == 33 || recordFrequencyPercent == 66);
    }

    protected int getSignalStrength() {
        return  DelphinusPhoneStateListener.getSignalStrength();
    }

    /**
     * Subclass hook, invoked after the logging task has been started.
     */
    public abstract void doOnReceive(Context context, Intent intent);

    /**
     * Shared by all subclasses; after this the next logged ping is always transmitted.
     */
    public static void reset() {
        lastTransmittedDistance = null;
    }
}
