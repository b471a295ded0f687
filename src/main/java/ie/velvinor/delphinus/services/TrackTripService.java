/*
 * Runs as a started, sticky foreground service while a trip is being tracked. Each start call
 * re-registers a signal strength listener and loads the active or pending trip, then hands its ETA
 * to a sail plan orchestrator. It also schedules a repeating alarm that starts the journey log
 * upload service, posts the ongoing notification through startForeground, and registers the flag
 * alpha receiver once. The telephony manager, alarm manager, pending intent and receiver are kept
 * in fields so onDestroy can undo each step, which means onStartCommand must have run before the
 * service is destroyed.
 */
package ie.velvinor.delphinus.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;

import safetrx.R;

/**
 * Foreground service that tracks the active or pending trip and
 * schedules repeated journey log uploads.
 */
public class TrackTripService extends Service {

    /**
     * Fetched on the first createNotification call and reused afterwards.
     */
    private NotificationManager notifManager;
    private AlarmManager alarmManager;
    /**
     * Kept so onDestroy can cancel the exact alarm set in scheduleJourneyLogUpload.
     */
    private PendingIntent pendingUploadIntent;
    /**
     * Upload interval in milliseconds, used both as the first delay and as the repeat period of
     * the elapsed-realtime alarm: 1000 ms, one second.
     */
    private static final int PERIOD = 1000;

    private TelephonyManager telephonyManager;
    private DelphinusPhoneStateListener delphinusPhoneStateListener;
    /**
     * Created with this service up front and reused, so registration and unregistration act on the
     * same instance.
     */
    private BroadcastReceiver flagAlphaBroadcastReceiver = new FlagAlphaReceiver(this);
    /**
     * Stops the receiver from being registered twice when onStartCommand runs again on a service
     * that is already running.
     */
    private boolean flagAlphaReceiverRegistered;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Listen to signal strength changes while tracking
        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // On a repeated start the old listener is detached first; otherwise both the old and the
        // new listener would keep receiving signal strength updates.
        if (delphinusPhoneStateListener != null)
            telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        delphinusPhoneStateListener = new DelphinusPhoneStateListener();
        telephonyManager.listen(delphinusPhoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        TripDAO tripDAO = new TripDAO(this);
        // A trip is expected to exist here, since its ETA date is read without a null check.
        TripState pendingTrip = tripDAO.getActiveOrPendingTrip();
        SailPlanServiceOrchestrator sailPlanServiceOrchestrator = new SailPlanServiceOrchestrator(
                getApplicationContext());
        sailPlanServiceOrchestrator.startTracking(pendingTrip.getEtaDate());

        // Rescheduled on every start; AlarmManager replaces an existing alarm for an equal
        // PendingIntent, so repeated starts do not stack uploads.
        scheduleJourneyLogUpload();
        // Runs on each start so the service is promoted to the foreground with its notification.
        createNotification();

        //Receive flag alpha notification broadcasts while tracking
        if (!flagAlphaReceiverRegistered) {
            flagAlphaReceiverRegistered = true;
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    flagAlphaBroadcastReceiver,
                    new IntentFilter("safetrx.BROADCAST_NOTIFICATION_FLAG_ALPHA")
            );
        }

        // START_STICKY asks the system to recreate the service after it is killed; the incoming
        // intent is never read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    private void scheduleJourneyLogUpload(){
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent uploadIntent = new Intent(getApplicationContext(),JourneyLogUploadService.class);

        // From Android 12 (API 31) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is set there and older releases pass no flags. Request code 0 with the same component
        // intent gives the same PendingIntent each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingUploadIntent = PendingIntent.getService(getApplicationContext(), 0, uploadIntent,PendingIntent.FLAG_IMMUTABLE);
        } else
            pendingUploadIntent = PendingIntent.getService(getApplicationContext(), 0, uploadIntent,0);

        //Repeatedly schedule uploads for sail plan
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + PERIOD,
                PERIOD,pendingUploadIntent
        );
    }

    public void createNotification(){
        final Context context = getApplicationContext();
        // The channel id is fixed and the channel is created only when it is absent, so the title
        // and importance set at first creation stay in place.
        String channelId = "default_channel_id";
        String message = context.getString(R.string.trackServiceMessage);
        String title = context.getString(R.string.trackServiceTitle);
        if(notifManager == null)
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Notification channels exist from Android 8.0 (API 26); on those releases the channel is
        // created with high importance and vibration if it does not yet exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notifManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notifManager.createNotificationChannel(channel);

            }
            builder = new NotificationCompat.Builder(context, channelId);
            Intent notificationIntent = new Intent(context, SplashscreenActivity.class);

            // Both branches build the same ongoing, non-auto-cancel notification that opens
            // SplashscreenActivity; they differ only in the PendingIntent flag that API 31
            // requires.
            if (Build.VERSION.SDK_INT >= 31)
                builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.trackServiceTitle))
                        .setContentText(message)
                        .setTicker(message);
            else
                builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.trackServiceTitle))
                        .setContentText(message)
                        .setTicker(message);


        } else {

            builder = new NotificationCompat.Builder(context, channelId);
            Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
            // Below Android 8.0 the launch intent also carries CLEAR_TOP and SINGLE_TOP, so a tap
            // reuses a splash screen already at the top of its task instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            if (Build.VERSION.SDK_INT >= 31)
                builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE))
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.trackServiceTitle))
                        .setContentText(message)
                        .setTicker(message);
            else
                builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                        .setSmallIcon(R.drawable.notification)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentTitle(getString(R.string.trackServiceTitle))
                        .setContentText(message)
                        .setTicker(message);
        }

        // Promotes the service to the foreground; calling it again with the same id replaces the
        // notification already shown.
        startForeground(R.id.track_trip_notification,builder.build());
    }

    @Override
    public void onDestroy() {
        // Undoes onStartCommand in order: stops the listener, cancels the upload alarm, stops sail
        // plan tracking and unregisters the receiver.
        telephonyManager.listen(delphinusPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        alarmManager.cancel(pendingUploadIntent);
        SailPlanServiceOrchestrator sailPlanServiceOrchestrator = new SailPlanServiceOrchestrator(
                getApplicationContext());
        sailPlanServiceOrchestrator.stopTracking();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                flagAlphaBroadcastReceiver
        );
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service can only be started.
        return null;
    }

}
