/*
 * Runs sail-plan tracking through the platform LocationManager with two broadcast streams:
 * distance-based fixes to DistanceBasedLocationChangedReceiver, and five-minute fixes to
 * TimeBasedLocationChangedReceiver. startTracking can also arm the deadline alarm and a battery
 * receiver before requesting updates. suspend, restart and startBatterySavingTracking only remove
 * and re-request updates. stopTracking also cancels the alarm, the battery receiver and two
 * notifications. The battery receiver is static and shared across instances; each instance keeps
 * its own context.
 */
package ie.velvinor.delphinus.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import ie.velvinor.delphinus.Alarms;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.receivers.BatteryLevelReceiver;
import ie.velvinor.delphinus.receivers.DistanceBasedLocationChangedReceiver;
import ie.velvinor.delphinus.receivers.TimeBasedLocationChangedReceiver;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import java.util.Date;

import safetrx.R;

public class SailPlanServiceOrchestrator {
    private final Context context;
    /**
     * Non-null only between its registration in startTracking and its unregistration in
     * stopTracking, so repeated starts register it only once.
     */
    private static BatteryLevelReceiver batteryLevelReceiver;

    public SailPlanServiceOrchestrator(Context context) {
        this.context = context;
    }

    public void startTracking(Date deadLine) {
        startTracking(deadLine, false);
    }

    public void startTracking(Date deadLine, boolean batterySavingMode) {
        SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);

        // A null deadline skips both the alarm and the battery receiver; only the location
        // requests start.
        if (deadLine != null) {
            Alarms.startClock(context, deadLine);

            // register battery receiver
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // Overwrites the same static mode that PerformanceTrackingServiceOrchestrator sets, so
            // the mode reflects whichever started last.
            BatteryLevelReceiver.mode = "safetrx.SAFETRX_MODE";
            if(batteryLevelReceiver == null) {
                batteryLevelReceiver = new BatteryLevelReceiver();
                context.registerReceiver(batteryLevelReceiver, filter);
            }
        }

        requestLocationUpdates(batterySavingMode);

        // Zeroes the last-ping timestamps kept by both receivers on every start; stopTracking does
        // the same.
        TimeBasedLocationChangedReceiver.lastPingTime = 0;
        DistanceBasedLocationChangedReceiver.lastPingTime = 0;
    }

    public void startBatterySavingTracking() {
        // Removing first means the battery-saving request replaces the current one, so a STOP
        // event is logged before the START event.
        suspend();
        SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);
        requestLocationUpdates(true);
    }

    public void restart() {
        suspend();
        SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);
        requestLocationUpdates(false);
    }

    public void suspend() {
        SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_STOP);
        removeLocationUpdates();
    }

    public void stopTracking() {
        SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_STOP);

        removeLocationUpdates();
        Alarms.cancelAlarm(context);

        if(batteryLevelReceiver != null) {
            context.unregisterReceiver(batteryLevelReceiver);
            batteryLevelReceiver = null;
        }

        NotificationManager mNotificationManager	= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.id.battery_notification);
        mNotificationManager.cancel(R.id.time_elapsed_notification);

        TimeBasedLocationChangedReceiver.lastPingTime = 0;
        DistanceBasedLocationChangedReceiver.lastPingTime = 0;
    }

    private void removeLocationUpdates() {
        // A fresh holder gives PendingIntents with the same components and request code 0 as the
        // ones used when requesting, so removeUpdates cancels the earlier registrations.
        LocationChangedIntentHolder locationChangedIntentHolder = new LocationChangedIntentHolder();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(locationChangedIntentHolder.timeBasedLocationChangedPendingIntent);
        locationManager.removeUpdates(locationChangedIntentHolder.getDistanceBasedLocationChangedPendingIntent());
    }

    private void requestLocationUpdates(boolean batterySavingMode) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationChangedIntentHolder locationChangedIntentHolder = new LocationChangedIntentHolder();

        int minTime;
        final int LOW_BAT = 30;
        final int HIGH_MIN_TIME = 2000;
        final int LOW_MIN_TIME = 1000;
        // At 25% battery the value is 2000 whatever the mode. At 80% it is 1000, unless
        // batterySavingMode is set, which forces 2000.
        if (BatteryLevelUtil.getRealTimeBatteryLevel(context) <= (float) LOW_BAT || batterySavingMode) {
            minTime = HIGH_MIN_TIME;
        } else {
            minTime = LOW_MIN_TIME;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The arguments are min time 0 ms and min distance minTime, so minTime's 1000 or 2000
            // is used as metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0,
                    minTime,
                    locationChangedIntentHolder.getDistanceBasedLocationChangedPendingIntent()
            );
        } else {
            // Without fine permission this falls back to the network provider. The exception is
            // swallowed if that provider is missing or also not permitted.
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0,
                        minTime,
                        locationChangedIntentHolder.getDistanceBasedLocationChangedPendingIntent()
                );
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }

        long timeBetweenUpdates = 5*60000; //5 minutes
        // The five-minute GPS request needs fine permission. The network request below is always
        // tried, so with permission both providers feed the same time-based PendingIntent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    timeBetweenUpdates,
                    0,
                    locationChangedIntentHolder.timeBasedLocationChangedPendingIntent
            );
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    timeBetweenUpdates,
                    0,
                    locationChangedIntentHolder.timeBasedLocationChangedPendingIntent
            );
        } catch (IllegalArgumentException | SecurityException ignored) {}
    }

    /**
     * A non-static inner class, so it reads the outer instance's context to build both
     * PendingIntents.
     */
    class LocationChangedIntentHolder {
        PendingIntent timeBasedLocationChangedPendingIntent;
        PendingIntent distanceBasedLocationChangedPendingIntent;

        public LocationChangedIntentHolder() {
            Intent myIntent = new Intent(context, TimeBasedLocationChangedReceiver.class);
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
                timeBasedLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            else{
                timeBasedLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            myIntent = new Intent(context, DistanceBasedLocationChangedReceiver.class);
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
                distanceBasedLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            else{
                distanceBasedLocationChangedPendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        /**
         * Only the distance intent has a getter; the time-based field is read directly by the
         * outer class.
         */
        public PendingIntent getDistanceBasedLocationChangedPendingIntent() {
            return distanceBasedLocationChangedPendingIntent;
        }
    }
}
