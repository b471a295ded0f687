/*
 * Static state machine for performance-mode tracking. start registers one battery receiver and
 * asks the fused location provider to send fixes as broadcasts to
 * TrackOnlyModeLocationChangedReceiver. stop undoes both, cancels the battery notification and
 * calls the receiver base class reset. restart and suspend only toggle the location request and
 * tell TripDAO to resume or suspend the active performance trip, leaving the battery receiver
 * registered. All fields are static, so every caller shares one STARTED/STOPPED flag, one
 * receiver, and the cached preferences and DAO.
 */
package ie.velvinor.delphinus.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.receivers.AbstractTrackOnlyModeLocationChangedReciever;
import ie.velvinor.delphinus.receivers.BatteryLevelReceiver;
import ie.velvinor.delphinus.receivers.TrackOnlyModeLocationChangedReceiver;
import ie.velvinor.delphinus.repository.AppPreferences;

import safetrx.R;

public class PerformanceTrackingServiceOrchestrator {

    private static final String TAG = PerformanceTrackingServiceOrchestrator.class.getSimpleName();

    /**
     * Filled lazily by requestLocationUpdates from AppPreferences.getInstance when null; it is
     * public, so other code can preset it.
     */
    public static AppPreferences appPreferences;

    private static BatteryLevelReceiver batteryLevelReceiver;
    /**
     * Kept apart from state because suspend sets state to STOPPED while the battery receiver stays
     * registered; stop reads this flag so it can still unregister after a suspend.
     */
    private static boolean batteryReceiverRegistered = false;
    private static TripDAO tripDAO;
    /**
     * disconnectOnFirstTimePing, and removeLocationUpdates through it, act on this client only
     * while it is non-null.
     */
    private static SafeTrxLocationClient safeTrxLocationClient;

    private static final int STOPPED = 0, STARTED = 1;

    /**
     * Shared by every caller: start and restart set STARTED, stop and suspend set STOPPED, and
     * updateInterval does nothing unless STARTED.
     */
    private static int state = STOPPED;

    public static void start(Context context) {
        // A repeated start while STARTED only logs, so the receiver and the location request are
        // never added twice.
        if (state == STOPPED) {
            //register the battery level listener
            Bugfender.i(TAG, "Starting Performance Mode tracking with min distance of 10");

            IntentFilter foo = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (batteryLevelReceiver == null) {
                batteryLevelReceiver = new BatteryLevelReceiver();
            }

            // The mode is written on every start, even when the receiver is already registered,
            // because SailPlanServiceOrchestrator writes its own mode into the same static field.
            BatteryLevelReceiver.mode = "safetrx.PERFORMANCE_MODE";
            if (!batteryReceiverRegistered) {
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the
                // latest battery state straight away.
                context.registerReceiver(batteryLevelReceiver, foo);
                batteryReceiverRegistered = true;
            }

            requestLocationUpdates(context);
            state = STARTED;
        } else {
            Bugfender.i(TAG, "Performance Mode already started. Ignoring start request.");
        }
    }

    public static void stop(Context context) {
        // The OR lets stop clean up after a suspend: state is then STOPPED but the battery
        // receiver is still registered, so the full teardown still runs.
        if (state == STARTED || batteryReceiverRegistered) {
            Bugfender.i(TAG, "Stopping Performance Mode tracking.");
            if (batteryLevelReceiver != null && batteryReceiverRegistered) {
                context.unregisterReceiver(batteryLevelReceiver);
                batteryReceiverRegistered = false;

                NotificationManager mNotificationManager	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The battery notification is cancelled only when this call actually unregistered
                // the receiver.
                mNotificationManager.cancel(R.id.battery_notification);
            }

            removeLocationUpdates(context);

            state = STOPPED;
            // The receiver base class is reset only here, on a full stop, and not on suspend.
            AbstractTrackOnlyModeLocationChangedReciever.reset();
        } else {
            Bugfender.i(TAG, "Performance Mode already stopped. Ignoring stop request.");
        }
    }

    public static void restart(Context context) {
        // Unlike start, restart leaves the battery receiver and its mode untouched. It only
        // re-requests location and resumes the stored performance trip.
        if (state == STOPPED) {
            Bugfender.i(TAG, "Restarting Performance Mode tracking with min distance of 10");
            requestLocationUpdates(context);

            // The DAO is created lazily once and then shared with suspend.
            if(tripDAO == null)
                tripDAO = new TripDAO(context);

            tripDAO.resumeActivePerformanceTrip();
            state = STARTED;
        } else {
            Bugfender.i(TAG, "Performance Mode already started. Ignoring restart request.");
        }
    }

    /**
     * Static synchronized, so two interval changes lock on the class and do not interleave their
     * remove-and-request pair. Removal passes false so the location client is not disconnected
     * between dropping the old request and adding the new one.
     */
    public static synchronized void updateInterval(Context context) {
        if (state == STARTED) {
            removeLocationUpdates(context, false);
            requestLocationUpdates(context);
        }
    }

    private static void removeLocationUpdates(Context context, boolean disconnect) {
        PendingIntent trackOnlyModeLocationChangedPendingIntent;

        // Builds a PendingIntent with the same receiver component and request code 0 as
        // requestLocationUpdates, so it matches the registered one and removal cancels it. From
        // API 31 a mutability flag is required.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
            trackOnlyModeLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TrackOnlyModeLocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else{
            trackOnlyModeLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TrackOnlyModeLocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if(trackOnlyModeLocationChangedPendingIntent != null) {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            locationProviderClient.removeLocationUpdates(trackOnlyModeLocationChangedPendingIntent);
        }

        // disconnect is true when reached through the one-argument overload used by stop and
        // suspend, and false from updateInterval.
        if(safeTrxLocationClient != null && disconnect) {
            disconnectOnFirstTimePing();
        }
    }

    public static void suspend(Context context) {
        if (state == STARTED) {
            Bugfender.i(TAG, "Suspending Performance Mode tracking.");
            removeLocationUpdates(context);

            if(tripDAO == null)
                tripDAO = new TripDAO(context);

            // The battery receiver stays registered after suspend, which is why stop also checks
            // batteryReceiverRegistered.
            tripDAO.suspendActivePerformanceTrip();
            state = STOPPED;
        } else {
            Bugfender.i(TAG, "Performance Mode already stopped. Ignoring suspend request.");
        }
    }

    public static void requestLocationUpdates(Context context) {

        if(appPreferences == null)
            appPreferences = AppPreferences.getInstance(context);

        final int frequency = appPreferences.getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");

        @SuppressWarnings("ResourceType")
        final FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        int interval;
        int distance;
        // Frequency 100 gives continuous fixes: interval 0 with a 10 m displacement filter. 33
        // gives 600000 ms and 66 gives 300000 ms. Any other value gives 1800000 ms. All timed
        // modes use no distance filter.
        if(frequency == 100) {
            interval = 0;
            distance = 10;
        } else {
            if(frequency == 33)
                interval = 10 * 60 * 1000;
            else if(frequency == 66)
                interval = 5 * 60 * 1000;
            else
                interval = 30 * 60 * 1000;

            distance = 0;
        }

        // The component and request code 0 must match removeLocationUpdates, or the later removal
        // would not cancel this request.
        final Intent myIntent = new Intent(context, TrackOnlyModeLocationChangedReceiver.class);

        PendingIntent trackOnlyModeLocationChangedPendingIntent;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
            trackOnlyModeLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else{
            trackOnlyModeLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Without fine location permission nothing is requested, yet start and restart still set
        // state to STARTED.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationProviderClient.requestLocationUpdates(createLocationRequest(interval, distance), trackOnlyModeLocationChangedPendingIntent);
        }

    }

    /**
     * Interval 0 means as fast as fixes arrive, with no fastest or max-wait limits. For interval
     * 300000 the fastest interval is 300000 and max wait is 360000, which lets the provider batch
     * fixes for up to one extra minute.
     */
    private static LocationRequest createLocationRequest(int interval, int distance) {
        LocationRequest locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(interval);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        if(interval >0) {
            locationRequest.setFastestInterval(interval);
            locationRequest.setMaxWaitTime(interval + (1 * 60 *1000));
        }

        locationRequest.setSmallestDisplacement(distance);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }

    /**
     * This overload always disconnects the location client.
     */
    private static void removeLocationUpdates(Context context) {
        removeLocationUpdates(context, true);
    }

    /**
     * Detaches before disconnecting. It does nothing while the client is null.
     */
    public static void disconnectOnFirstTimePing() {
        if(safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
    }
}
