/*
 * Responds to the charger being plugged in or out. On connect, and only while a trip is active or
 * pending, it logs charging, clears the battery notification and starts the service built by
 * initializeIntent with "enable_all_loc_providers" set to true. On disconnect it logs discharging
 * and runs the battery level rules.
 */
package ie.velvinor.delphinus.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger;

import safetrx.R;

public class PowerConnectionReceiver extends BasePowerReceiver {

	static {
		// Sets the tag used by the Bugfender log line below when the class is first loaded.
		TAG = "PowerConnectionReceiver";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			TripDAO tripDao = new TripDAO(context);
			// With no active or pending trip, plugging in does nothing, not even the charging log
			// event.
			if(tripDao.getActiveOrPendingTrip() != null) {
                SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_CHARGING);
                Bugfender.d(TAG, "Device is charging. Enabling all location providers.");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			Intent serviceIntent = initializeIntent(context, "enable_all_loc_providers", true);
				notificationManager.cancel(R.id.battery_notification);
                context.startService(serviceIntent);
            }
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_DISCHARGING);
			// On unplugging, the battery level rules are run with the SafeTrx mode key, on the sticky
			// battery status: ACTION_POWER_DISCONNECTED itself carries no battery level.
			fireBatteryLevelRules(context, context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), "safetrx.SAFETRX_MODE");
		}
	}

}
