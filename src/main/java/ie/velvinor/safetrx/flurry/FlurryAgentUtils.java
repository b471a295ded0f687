/*
 * Wraps FlurryAgent calls so events are logged only when a non-empty Flurry API key is configured
 * in string resources. The overloads all funnel into the four-argument logEvent, which reads the
 * key once and caches it in a static field.
 */
package ie.velvinor.safetrx.flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class FlurryAgentUtils {

    private static String flurryApiKey;


    public static void logEvent(Context context, String eventName, Map<String, String> parameters, boolean timed) {
        // Loaded lazily because a Context is needed; an empty resource value is cached too, which
        // leaves logging off for as long as the static field lives.
        if(flurryApiKey==null){
            flurryApiKey = context.getString(R.string.flurryApiKey);
        }
        if(!TextUtils.isEmpty(flurryApiKey)) {
            if(parameters!=null) {
                FlurryAgent.logEvent(eventName, parameters, timed);
            } else {
                FlurryAgent.logEvent(eventName, timed);
            }
        }
    }

    public static void logEvent(Context context, String eventName, Map<String, String> parameters) {
        logEvent(context,eventName,parameters,false);
    }

    public static void endTimedEvent(String eventToEnd){
        // Relies on the key cached by logEvent; before any logEvent call the key is null and this
        // does nothing.
        if(!TextUtils.isEmpty(flurryApiKey)) {
            FlurryAgent.endTimedEvent(eventToEnd);
        }
    }

    public static void logEvent(Context context, String eventName) {
        logEvent(context, eventName, null);
    }

    public static void logViewedActionEvent(Context context, String eventName) {
        logEvent(context, eventName, new ImmutableMap.Builder<String, String>().put(FlurryEvents.ParameterNames.Action, FlurryEvents.ParameterValues.Viewed).build());
    }

    public static void setUserId(String userid) {
        FlurryAgent.setUserId(userid);
    }
}
