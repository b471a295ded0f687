/*
 * Application entry point that sets up crash logging and OneSignal push handling, then routes push
 * payloads into the app. Payload extras decide the route: a "deeplink" key becomes a smart-alert
 * local broadcast, and a "messageId" key raises a stored badge count and sends a message-centre
 * broadcast. extractBroadcast and extractDeeplinkBroadcast turn a notification into model objects,
 * and return null when a required key is missing. When a notification is opened, the same keys
 * pick either the splash screen, given the message id, or the in-app map for one deeplink value.
 */
package ie.velvinor.delphinus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.model.DeeplinkNotificationBroadcast;
import ie.velvinor.safetrx.model.MessageCentreMessage;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import org.json.JSONException;
import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

/**
 * Registered as the application class, so onCreate runs once per process before any activity.
 */
public class App extends Application {


    /**
     * Shared-preferences key for the unread message count; the same string appears as a public
     * constant in DelphinusApplication.
     */
    private static final String PREF_NOTIFICATION_COUNT = "NOTIFICATION_COUNT";


    @Override
    public void onCreate() {
        // Must come first so the Application is fully set up before the SDKs receive it as their
        // context.
        super.onCreate();
        // An empty id resource turns all Bugfender logging off.
        String bugFenderId = getString(R.string.bugFenderAppId);
        // Crash, UI-event and logcat capture are enabled only after init, and only when an id is
        // configured.
        if (!bugFenderId.isEmpty()) {
            Bugfender.init(this, bugFenderId, false);
            Bugfender.enableCrashReporting();
            Bugfender.enableUIEventLogging(this);
            Bugfender.enableLogcatLogging();
        }

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        // The OneSignal app id comes from a string resource and is set after initWithContext.
        OneSignal.setAppId(getResources().getString(R.string.my_onesignal_app_id));

        // Taps on notifications go to MessageCentreNotificationOpenedHandler.
        OneSignal.setNotificationOpenedHandler(new MessageCentreNotificationOpenedHandler());

        // The received-handler class is registered here only as the foreground handler, so
        // notificationWillShowInForeground is the method OneSignal calls from this registration.
        OneSignal.setNotificationWillShowInForegroundHandler(new MessageCentreNotificationReceivedHandler());
    }


    /**
     * Builds a message-centre broadcast from the payload's "messageId", title and body.
     */
    private SafeTrxBroadcast extractBroadcast(OSNotification notification) {
        try {
            // JSONObject.getString throws JSONException when the key is absent, which leads to the
            // null return below.
            String messageId = notification.getAdditionalData().getString("messageId");
            String title = notification.getTitle();
            String bodyMessage = notification.getBody();
            SafeTrxBroadcast broadcastMessage = new SafeTrxBroadcast();
            broadcastMessage.set_id(messageId);
            broadcastMessage.setTitle(title);
            broadcastMessage.setMessage(new MessageCentreMessage(bodyMessage));
            return broadcastMessage;
        } catch (JSONException t) {
            // Callers get null, not a partial object, when "messageId" is missing.
            return null;
        }
    }
    /**
     * Builds a deeplink broadcast; "deeplink" is required, and "tripId" is optional.
     */
    private DeeplinkNotificationBroadcast extractDeeplinkBroadcast(OSNotification notification) {
        try {
            String deeplink = notification.getAdditionalData().getString("deeplink");
            String title = notification.getTitle();
            String bodyMessage = notification.getBody();
            // Defaults to the empty string so the broadcast never carries a null trip id.
            String tripId = "";
            // Checking has() first avoids the JSONException getString would throw for a missing
            // key.
            if (notification.getAdditionalData().has("tripId")) {
                tripId = notification.getAdditionalData().getString("tripId");
            } else {
                tripId = "";
            }

            DeeplinkNotificationBroadcast deeplinkNotificationBroadcast = new DeeplinkNotificationBroadcast();

            deeplinkNotificationBroadcast.setDeeplink(deeplink);
            deeplinkNotificationBroadcast.setTitle(title);
            deeplinkNotificationBroadcast.setMessage(new MessageCentreMessage(bodyMessage));
            deeplinkNotificationBroadcast.setTripId(tripId);

            return deeplinkNotificationBroadcast;
        } catch (JSONException t) {
            return null;
        }
    }

    /**
     * Callback to run on notification received.
     */
    private class MessageCentreNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler, OneSignal.OSNotificationWillShowInForegroundHandler {

        /**
         * This callback recieves notifications in foreground and in background (but not when device
         * in idle state).
         * @param context
         * @param notificationReceivedEvent
         */
        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
            // Same routing as the foreground callback below, but without the null check on the
            // extra data.
            OSNotification notification = notificationReceivedEvent.getNotification();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Deeplink is tested before messageId, so a payload carrying both is treated only as a
            // smart alert.
            if (notification.getAdditionalData().has("deeplink")) {
                Intent intent = new Intent("safetrx.BROADCAST_SMART_ALERT_NETWORK");
                intent.putExtra("safetrx.BROADCAST_SMART_ALERT_NOTIFICATION", extractDeeplinkBroadcast(notification));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else if (notification.getAdditionalData().has("messageId")) {
                // increase badge count
                int currentBadge = sharedPref.getInt(PREF_NOTIFICATION_COUNT, 0) + 1;
                // Example: a stored count of 2 becomes 3; on first use the default of 0 becomes 1.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PREF_NOTIFICATION_COUNT, currentBadge);
                // commit() writes synchronously, so the new count is on disk before the broadcast
                // below tells listeners to reread it.
                editor.commit();

                // send off broadcast
                Intent intent = new Intent("safetrx.BROADCAST_NOTIFICATION_COUNT_UPDATE");
                // The extra may be null if extractBroadcast could not read "messageId".
                intent.putExtra("safetrx.BROADCAST_MESSAGE", extractBroadcast(notification));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }

        /**
         * This callback recieves notifications in foreground only.
         * @param notificationReceivedEvent
         */
        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
            OSNotification notification = notificationReceivedEvent.getNotification();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Notifications without extra data return early, before anything is broadcast.
            if (notification.getAdditionalData() == null) {
                return;
            }
            // Deeplink wins over messageId here too, matching remoteNotificationReceived.
            if (notification.getAdditionalData().has("deeplink")) {
                Intent intent = new Intent("safetrx.BROADCAST_SMART_ALERT_NETWORK");
                intent.putExtra("safetrx.BROADCAST_SMART_ALERT_NOTIFICATION", extractDeeplinkBroadcast(notification));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else if (notification.getAdditionalData().has("messageId")) {
                // increase badge count
                int currentBadge = sharedPref.getInt(PREF_NOTIFICATION_COUNT, 0) + 1;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PREF_NOTIFICATION_COUNT, currentBadge);
                editor.commit();

                // send off broadcast
                Intent intent = new Intent("safetrx.BROADCAST_NOTIFICATION_COUNT_UPDATE");
                intent.putExtra("safetrx.BROADCAST_MESSAGE", extractBroadcast(notification));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Callback to run on notification opened.
     */
    private class MessageCentreNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {

        /**
         * Stateless; it reaches the app context through the enclosing App instance.
         */
        MessageCentreNotificationOpenedHandler() {
        }

        /**
         * @param result Containing the {@link OSNotification} object
         */
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // Get custom datas from notification
            if (result.getNotification().getAdditionalData() == null) {
                // Notifications without extra data are ignored.
                return;
            }
            // Here messageId is tested first, the opposite order to the received handlers, so a
            // payload with both keys opens the message centre.
            if (result.getNotification().getAdditionalData().has("messageId")) {
                FlurryAgentUtils.logEvent(getApplicationContext(), "PushNotificationMessageCentre",
                        new ImmutableMap.Builder<String, String>()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", "PushNotification")
                                .build());
                // The id comes from the payload's "messageId" field, which the has() check above
                // found present.
                String messageId = extractBroadcast(result.getNotification()).get_id();
                if (messageId != null) {
                    Intent myIntent = new Intent(getApplicationContext(), SplashscreenActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", messageId);
                    getApplicationContext().startActivity(myIntent);
                }
            } else if (result.getNotification().getAdditionalData().has("deeplink")) {
                FlurryAgentUtils.logEvent(getApplicationContext(), "PushNotificationGroupAlert",
                        new ImmutableMap.Builder<String, String>()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", "PushNotification")
                                .build());
                // The payload is parsed twice, once for the link and once for the trip id; tripId
                // is empty when absent.
                String deeplink = extractDeeplinkBroadcast(result.getNotification()).getDeeplink();
                String tripId = extractDeeplinkBroadcast(result.getNotification()).getTripId();
                // Only the "inAppMap" value opens an activity; any other deeplink value is logged
                // but leads nowhere.
                if (deeplink.equals("inAppMap")) {
                    Intent myIntent;
                    myIntent = new Intent(getApplicationContext(),  PerformanceModeActivity.class);
                    myIntent.putExtra("safetrx.EXTRA_DEEPLINK_MAP_EXTRA", true);
                    myIntent.putExtra("safetrx.EXTRA_DEEPLINK_MAP_TRIP_ID", tripId);
                    // Same NEW_TASK requirement as for the message-centre launch.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(myIntent);
                }
            }
        }


    }
}
