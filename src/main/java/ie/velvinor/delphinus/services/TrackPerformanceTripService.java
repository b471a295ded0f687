/*
 * Sticky foreground service that keeps performance tracking alive. On each start command it
 * registers a signal-strength listener and a local FLAG_ALPHA receiver once, then calls
 * PerformanceTrackingServiceOrchestrator.start, which ignores repeats. It then posts the ongoing
 * foreground notification and registers a connectivity receiver once. onDestroy reverses all of
 * these registrations and stops the orchestrator.
 */
package ie.velvinor.delphinus.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.receivers.ConnectivityChangedReceiver;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;

import safetrx.R;

public class TrackPerformanceTripService extends Service {
    private NotificationManager notifManager;
    private TelephonyManager telephonyManager;
    private DelphinusPhoneStateListener delphinusPhoneStateListener;

    private ConnectivityChangedReceiver connectivityChangedReceiver;

    /**
     * Built at field initialisation with this service as its argument, and registered on the first
     * start command.
     */
    private BroadcastReceiver flagAlphaBroadcastReceiver  = new FlagAlphaReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bugfender.d("TrackPerformTripService", "Checking for active performance trip");

        // The listener null check also guards the flag-alpha registration, so both happen only
        // once per service instance.
        if (delphinusPhoneStateListener == null) {
            telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            delphinusPhoneStateListener = new DelphinusPhoneStateListener();
            telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.flagAlphaBroadcastReceiver, new IntentFilter("safetrx.BROADCAST_NOTIFICATION_FLAG_ALPHA"));
        }

        // Repeated start commands do not double the battery receiver or the location request,
        // because start only acts while STOPPED.
        PerformanceTrackingServiceOrchestrator.start(this);

        // Runs on every start command. After startForegroundService on API 26+, the service must
        // reach startForeground promptly.
        createNotification();

        // Registered once per service instance; onDestroy unregisters it.
        if (connectivityChangedReceiver == null) {
            connectivityChangedReceiver = new ConnectivityChangedReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityChangedReceiver, filter);
        }

        // With START_STICKY the system may recreate the service and call this again with a null
        // intent. The intent is never read here.
        return START_STICKY;
    }

    public void createNotification() {
        Context ctx = getApplicationContext();
        String tickerMsg = ctx.getString(R.string.trackServiceMessage);

        NotificationCompat.Builder builder;

        String title = ctx.getString(R.string.trackServiceTitle);
        if(notifManager == null) {
            notifManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        }

        /* Android 8.0+ needs notification {@link NotificationChannel}.
         * Without it notifications are not received. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default_channel_id";

            // The channel is created only if missing, so its name and importance stay as first
            // created.
            if (notifManager.getNotificationChannel(channelId) == null) {
                NotificationChannel newChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                newChannel.enableVibration(true);

                notifManager.createNotificationChannel(newChannel);
            }

            builder = new NotificationCompat.Builder(ctx, channelId);

            Intent intent1 = new Intent(ctx, SplashscreenActivity.class);
            // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
            // used there; older versions pass 0.
            builder.setContentIntent(
                    Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                            PendingIntent.getActivity(ctx, 0, intent1, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(ctx, 0, intent1, 0)
            )
                    .setSmallIcon(R.drawable.notification)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.trackServiceTitle))
                    .setContentText(tickerMsg)
                    .setTicker(tickerMsg);
        }

        //pre android 8 config
        else {
            /*Create a dummy notification channel ID for pre android 8 despite not needing it*/
            String channelId = "default_channel_id";

            // Before API 26, NotificationCompat ignores the channel id.
            builder = new NotificationCompat.Builder(getApplicationContext(),channelId);
            Intent notificationIntent = new Intent(ctx, SplashscreenActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing SplashscreenActivity to the front
            // instead of stacking a new one. Only this pre-API-26 branch sets these flags.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

            builder.setContentIntent(intent)
                    .setSmallIcon(R.drawable.notification)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.trackServiceTitle))
                    .setContentText(tickerMsg)
                    .setTicker(tickerMsg);
        }

        // Reposts the notification under the same id each time, so repeated start commands update
        // one notification.
        startForeground(R.id.track_trip_notification, builder.build());


    }

    @Override
    public void onDestroy() {
        // Depends on onStartCommand having run at least once, since telephonyManager and the
        // listener are only set there.
        telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // stop also handles a suspended orchestrator, still unregistering its battery receiver.
        PerformanceTrackingServiceOrchestrator.stop(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.flagAlphaBroadcastReceiver);
        // Unregisters the connectivity receiver that onStartCommand registered, before the service
        // is destroyed.
        unregisterReceiver(this.connectivityChangedReceiver);
        super.onDestroy();
    }
}
