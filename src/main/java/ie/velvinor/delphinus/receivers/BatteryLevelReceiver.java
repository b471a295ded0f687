/*
 * Runs the battery rules only while a trip exists. Performance mode looks for the active
 * performance trip, and other modes look for an active or pending trip. With no trip, it cancels
 * any battery notification left showing.
 */
package ie.velvinor.delphinus.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.datastore.TripDAO;

import safetrx.R;

public class BatteryLevelReceiver extends BasePowerReceiver {


    /**
     * Static and assigned outside this class. Any value other than PERFORMANCE_MODE, null
     * included, takes the active-or-pending check, and the value passes unchanged to
     * fireBatteryLevelRules.
     */
    public static String mode;

    static {
        TAG = "BatteryLevelReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // If there isn't a currently active trip, then do nothing
        TripDAO dao = new TripDAO(context);
        boolean hasTrip;
        if ("safetrx.PERFORMANCE_MODE".equals(mode)) {
            hasTrip = dao.getActivePerformanceTrip() != null;
        } else {
            hasTrip = dao.getActiveOrPendingTrip() != null;
        }
        if (!hasTrip) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(R.id.battery_notification);
        } else {
            fireBatteryLevelRules(context, intent, mode);
        }
    }

}
