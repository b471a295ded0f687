package ie.velvinor.delphinus.logger;

import android.content.Context;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records device and app events in table event_log, one JSON object per event, for users with the
 * logging feature (DelphinusApplication.loggingEnabled()). Each record holds the event name and
 * the time it was logged, plus whatever details the builder was given.
 */
public class SafeTrxEventLogger {

    private static final String TAG = "SafeTrxEventLogger";

    public enum LoggableEventEnum {
        ON_CHARGING,
        ON_DATA_CONNECTED,
        ON_DATA_DISCONNECTED,
        ON_DISCHARGING,
        ON_ERROR,
        ON_LOCAL_NOTIFICATION,
        ON_LOCATION_ACCEPTED,
        ON_LOCATION_REJECTED,
        ON_LOCATION_SERVICES_START,
        ON_LOCATION_SERVICES_STOP,
        ON_LOCATION_UPDATE,
        ON_SYSTEM_BOOT,
        ON_SYSTEM_SHUTDOWN,
        ON_USER_START_APPLICATION
    }

    public static LoggableEventMessageBuilder createNewLogEvent(LoggableEventEnum event) {
        return new LoggableEventMessageBuilder(event);
    }

    public static void logEvent(Context context, LoggableEventEnum event) {
        createNewLogEvent(event).build(context);
    }

    public static class LoggableEventMessageBuilder {

        private final JSONObject message = new JSONObject();

        private LoggableEventMessageBuilder(LoggableEventEnum event) {
            put("event", event.name());
            put("dateTime", DateTimeFormatter.formatNow());
        }

        public LoggableEventMessageBuilder setError(String error) {
            return put("error", error);
        }

        public LoggableEventMessageBuilder setLatitude(double latitude) {
            return put("latitude", latitude);
        }

        public LoggableEventMessageBuilder setLongitude(double longitude) {
            return put("longitude", longitude);
        }

        public LoggableEventMessageBuilder setNotificationType(String notificationType) {
            return put("notificationType", notificationType);
        }

        public LoggableEventMessageBuilder setReason(String reason) {
            return put("reason", reason);
        }

        /**
         * Stores the event. Nothing is stored unless logging is enabled for the current user.
         */
        public void build(Context context) {
            if (DelphinusApplication.loggingEnabled()) {
                TripDAO.getInstance(context).saveLoggableEvent(message.toString());
            }
        }

        private LoggableEventMessageBuilder put(String name, Object value) {
            try {
                message.put(name, value);
            } catch (JSONException e) {
                Bugfender.e(TAG, "Cannot add " + name + " to event: " + e.getMessage());
            }
            return this;
        }
    }
}
