/*
 * Applies battery-level rules to a running trip as a three-state machine. Critical means at most
 * 10%, not charging and no active emergency or assistance trip. Warning means above 10% up to 30%
 * and not charging. Normal means above 30%, charging or an active trip. A state's actions run only
 * when it is entered, because currentState blocks repeats. In SAFETRX_MODE, transitions toggle
 * location providers through ToggleLocationProvidersService; in other modes they suspend or
 * restart performance tracking. Entering critical or warning also captures one location ping per
 * level, guarded by static flags that later transitions clear.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.delphinus.services.ToggleLocationProvidersService;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import safetrx.R;

public abstract class BasePowerReceiver extends BroadcastReceiver {

    /**
     * Static and shared by every subclass, so a subclass assigns it in a static initializer. It
     * stays null until one does.
     */
    protected static String TAG;
    /**
     * Static so the once-per-level capture outlives any receiver instance.
     * captureOnDemandBatteryLevelPing sets it, and entering warning or normal clears it.
     */
    private static BasePowerReceiver.CaptureOnDemandFlagHolder criticalPingCaptureRequested = new BasePowerReceiver.CaptureOnDemandFlagHolder("critical");
    /**
     * Cleared only on entering normal, so moving between critical and warning does not capture a
     * second warning ping.
     */
    private static BasePowerReceiver.CaptureOnDemandFlagHolder warningPingCaptureRequested = new BasePowerReceiver.CaptureOnDemandFlagHolder("warning");
    private final int CRITICAL_BATTERY_STATE = 1;
    private final int WARNING_BATTERY_STATE = 2;
    private final int NORMAL_BATTERY_STATE = 3;
    /**
     * 0 matches none of the three states, so the first broadcast whose condition holds always runs
     * that branch's actions.
     */
    private int currentState = 0;
    private NotificationManager notifManager;
    private TelephonyManager telephonyManager;

    /**
     * Decides the branch from battery level, charging and trip status, then acts. For example, at
     * 25% and not charging after normal, it enters warning: it clears the critical flag, cancels
     * the notification and captures the warning ping once. A later broadcast at 24% does nothing,
     * because currentState is already warning.
     */
    protected void fireBatteryLevelRules(Context context, Intent intent, String mode) {
        boolean isCharging = BatteryLevelUtil.isCharging(context);
        final float batteryPct = BatteryLevelUtil.getBatteryLevel(intent);
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean activeTrip = prefs.hasActiveEmergencyTrip() || prefs.hasActiveAssistanceTrip();
        Bugfender.d(TAG, "Battery Percent: " + batteryPct + ", isCharging: " + isCharging);
        final NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent locProviderService = null;
        // DISABLE LOCATION PROVIDERS
        if (batteryPct <= 10 && !isCharging && !activeTrip && currentState != CRITICAL_BATTERY_STATE) {
            currentState = CRITICAL_BATTERY_STATE;
            Bugfender.d(TAG, "Disabling all location providers.");
            createNotification(context);

            // In SAFETRX_MODE only the intent is built here, and it is started after the branches.
            // Other modes suspend tracking directly.
            if ("safetrx.SAFETRX_MODE".equals(mode)) {
                locProviderService = initializeIntent(context, "disable_all_loc_providers", true);
            } else {
                PerformanceTrackingServiceOrchestrator.suspend(context);
            }
            broadcastLowBattery(context);
            captureOnDemandBatteryLevelPing(context, mode, criticalPingCaptureRequested);
            // The suspended status is set only in critical, and both other branches clear it.
            prefs.setSuspendedTripStatus(true);
        } else if (batteryPct <= 30 && batteryPct > 10 && !isCharging && currentState != WARNING_BATTERY_STATE) {
            // ENABLE PASSIVE TRACKING / DISABLE GPS PROVIDER
            currentState = WARNING_BATTERY_STATE;
            // Clearing the critical flag lets a later drop back to critical capture a fresh ping.
            criticalPingCaptureRequested.capturedRequested = false;
            if ("safetrx.SAFETRX_MODE".equals(mode)) {
                locProviderService = initializeIntent(context, "disable_gps_provider", true);
            } else {
                PerformanceTrackingServiceOrchestrator.restart(context);
                broadcastNormalBattery(context);
            }
            // Removes the critical notification, which createNotification posted under the same
            // id.
            nManager.cancel(R.id.battery_notification);
            captureOnDemandBatteryLevelPing(context, mode, warningPingCaptureRequested);
            prefs.setSuspendedTripStatus(false);
        // ENABLE LOCATION PROVIDERS
        } else if ((batteryPct > 30 || isCharging || activeTrip) && currentState != NORMAL_BATTERY_STATE) {
            currentState = NORMAL_BATTERY_STATE;
            criticalPingCaptureRequested.capturedRequested = false;
            warningPingCaptureRequested.capturedRequested = false;
            if ("safetrx.SAFETRX_MODE".equals(mode)) {
                locProviderService = initializeIntent(context, "enable_all_loc_providers", true);
            } else {
                PerformanceTrackingServiceOrchestrator.restart(context);
                broadcastNormalBattery(context);
            }
            nManager.cancel(R.id.battery_notification);
            prefs.setSuspendedTripStatus(false);
        }

        // locProviderService is built only in SAFETRX_MODE branches and stays null when no
        // transition happens. The service therefore starts at most once per broadcast, and only on
        // a transition.
        if (locProviderService != null && "safetrx.SAFETRX_MODE".equals(mode)) { // Optionally toggles location providers.
            context.startService(locProviderService);
        }
    }

    /**
     * Sets the flag before the location is fetched, so further calls before the fix arrives start
     * no second request. Once the client connects, it uses the last location or asks for one new
     * fix. It then releases the client and registers a one-time ping.
     */
    private void captureOnDemandBatteryLevelPing(final Context context, final String mode, BasePowerReceiver.CaptureOnDemandFlagHolder capturedRequested) {
        if (!capturedRequested.capturedRequested) {
            Bugfender.d(TAG, "Capturing location ping at " + capturedRequested.type + " battery level.");
            capturedRequested.capturedRequested = true;

            final SafeTrxLocationClient safeTrxLocationClient = new SafeTrxLocationClient(context);
            safeTrxLocationClient.connect(new SafeTrxLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {

                    Location location = safeTrxLocationClient.getLastLocation();
                    // If field is set and not older than 60 seconds
                    if (location != null && ((System.currentTimeMillis() - location.getTime()) <= 60000)) {
                        safeTrxLocationClient.detach();
                        safeTrxLocationClient.disconnect();
                        handleLocation(location);
                    } else { // ELSE get new
                        LocationRequest locationRequest = LocationRequest.create();
                        // Zero intervals together with a single update ask for one high-accuracy
                        // fix as soon as possible, after which the request ends.
                        locationRequest.setInterval(0);
                        locationRequest.setFastestInterval(0);
                        locationRequest.setNumUpdates(1);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        safeTrxLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Releases the client before handling, so it is not held once the
                                // single fix has arrived.
                                safeTrxLocationClient.detach();
                                safeTrxLocationClient.disconnect();
                                handleLocation(location);
                            }
                        });
                    }
                }

                private void handleLocation(Location location) {
                    // PERFORMANCE_MODE maps to PERF_MODE, and every other mode value, null
                    // included, maps to ALERT_MODE.
                    new RegisterOneTimePingTask(context, location, "safetrx.PERFORMANCE_MODE".equals(mode) ? PingStateDecorator.PERF_MODE : PingStateDecorator.ALERT_MODE).execute();
                }
            });
        }
    }

    /**
     * Sends the trip_in_progress_report action with the text under the key "time". It differs from
     * broadcastNormalBattery only in the string resource.
     */
    private void broadcastLowBattery(Context context) {
        Intent progressReportIntent = new Intent("trip_in_progress_report");
        progressReportIntent.putExtra("time", context.getString(R.string.batteryLowReport));
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressReportIntent);
    }

    private void broadcastNormalBattery(Context context) {
        Intent progressReportIntent = new Intent("trip_in_progress_report");
        progressReportIntent.putExtra("time", context.getString(R.string.batteryNormalReport));
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressReportIntent);
    }


    /**
     * Builds an explicit service intent with one boolean extra named after the action, for example
     * "disable_gps_provider" set to true.
     */
    protected Intent initializeIntent(Context context, String name, boolean value) {
        Intent intent = new Intent(context, ToggleLocationProvidersService.class);
        intent.putExtra(name, value);

        return intent;
    }

    /**
     * Caches the TelephonyManager from the first context given. Returns the operator name, a comma
     * and the integer network type.
     */
    protected String getNetworkName(Context context){
        if(telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
    }

    protected int getSignalStrength(){
        return DelphinusPhoneStateListener.getSignalStrength();
    }


    /**
     * Posts an ongoing notification, not auto-cancelled, that opens SplashscreenActivity when
     * tapped. It uses R.id.battery_notification, so the warning and normal branches and
     * BatteryLevelReceiver can cancel it.
     */
    public void createNotification(Context context) {
        Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
        PendingIntent contentIntent;


        final String ticker = context.getString(R.string.batteryTickerCritical);
        final String title = context.getString(R.string.app_name);

        if(notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default_channel_id";
            CharSequence CHANNEL_NAME = title;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The high-importance vibrating channel is created only when missing, and an existing
            // channel is left as it is.
            if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.enableVibration(true);
                notifManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // From API 31 a PendingIntent must state its mutability; this one needs no changes, so
            // it is immutable.
            if (Build.VERSION.SDK_INT >= 31) {
                contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            }
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notification)  // required
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(ticker)
                    .setTicker(ticker);
        } else {
            // Before API 26 the channel id given to the compat builder is not used by the
            // platform.
            builder = new NotificationCompat.Builder(context, "default_channel_id");
            if (Build.VERSION.SDK_INT >= 31) {
                 contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    0);
            } else
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.notification)  // required
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(ticker)
                    .setTicker(ticker);
        }
        Notification notification = builder.build();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.id.battery_notification, notification);
    }



    /**
     * A mutable holder, so the shared static flag can be passed to captureOnDemandBatteryLevelPing
     * and changed there. type only labels the log message.
     */
    private static class CaptureOnDemandFlagHolder {
        public boolean capturedRequested = false;
        private final String type;

        public CaptureOnDemandFlagHolder(String type) {
            this.type = type;
        }
    }
}
