// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics SDK): no served version has the
// Builder.withReportLocation the app calls. Events, once the agent is built, are handed on to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static volatile boolean initialised;
    private static final Map<String, Long> TIMED_EVENT_STARTS = new HashMap<>();

    private FlurryAgent() {
    }

    public static FlurryEventRecordStatus logEvent(String eventId, boolean timed) {
        return logEvent(eventId, null, timed);
    }

    /** As the real agent, an event logged before the agent is built is not recorded. */
    public static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (!initialised) {
            Log.w(TAG, "Flurry is not initialised; event not recorded: " + eventId);
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        if (timed) {
            synchronized (TIMED_EVENT_STARTS) {
                TIMED_EVENT_STARTS.put(eventId, SystemClock.elapsedRealtime());
            }
        }
        Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static void endTimedEvent(String eventId) {
        Long start;
        synchronized (TIMED_EVENT_STARTS) {
            start = TIMED_EVENT_STARTS.remove(eventId);
        }
        if (start != null) {
            Log.i(TAG, "event " + eventId + " ended after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user id " + userId);
    }

    public static class Builder {

        private boolean logEnabled = true;
        private boolean reportLocation;

        public Builder() {
        }

        /** Flurry's own diagnostic logging; the stand-in logs events either way. */
        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withReportLocation(boolean reportLocation) {
            this.reportLocation = reportLocation;
            return this;
        }

        /** Starts the agent for the given API key. */
        public void build(Context context, String apiKey) {
            initialised = true;
            if (logEnabled) {
                Log.i(TAG, "initialised (report location: " + reportLocation + ")");
            }
        }
    }
}
