/*
 * Handles device boot and shutdown. On boot it logs the event and enqueues
 * StartTrackingIfNeededService work so tracking can resume. On shutdown it only logs. Any other
 * action is ignored.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.services.StartTrackingIfNeededService;

public class SystemBootAndShudownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Calling equals on the constant means a null action simply matches neither branch.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_SYSTEM_BOOT);
			Intent startIntent = new Intent(context, StartTrackingIfNeededService.class);
			StartTrackingIfNeededService.enqueueWork(context, startIntent);
			
		} else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			
			SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_SYSTEM_SHUTDOWN);
			
		}

	}
}
