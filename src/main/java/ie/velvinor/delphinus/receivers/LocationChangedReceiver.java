/*
 * Abstract base for location-update broadcasts. A broadcast is handled only when it carries
 * LocationManager.KEY_LOCATION_CHANGED and the subclass's doReceive accepts it. It then logs the
 * update, and a non-null location is logged with its coordinates and handed to
 * DelphinusPingService. Before the service is started, the subclass's markLastPingTime is called
 * so it can gate later broadcasts.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger.LoggableEventEnum;
import ie.velvinor.delphinus.services.DelphinusPingService;

public abstract class LocationChangedReceiver extends BroadcastReceiver{

	protected static String TAG = "LocationChangedReceiver";

	// Tolerance in milliseconds subtracted from the minimum interval between two pings.
	public static int TIME_WINDOW_TOLERANCE = 5000;	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// The && short-circuits, so doReceive is consulted only when a location extra is present,
		// and a rejected broadcast is not logged at all.
		if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED) && doReceive(context, intent)) {

			SafeTrxEventLogger.logEvent(context, LoggableEventEnum.ON_LOCATION_UPDATE);

			Bundle extras = intent.getExtras();
			Location location = (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);

			if (location != null) {

				SafeTrxEventLogger.LoggableEventMessageBuilder loggableEvent = SafeTrxEventLogger.createNewLogEvent(LoggableEventEnum.ON_LOCATION_ACCEPTED);
				loggableEvent.setLatitude(location.getLatitude());
				loggableEvent.setLongitude(location.getLongitude());
				loggableEvent.build(context);

				capturePing(context, location);

			} else {

				SafeTrxEventLogger.LoggableEventMessageBuilder loggableEvent = SafeTrxEventLogger.createNewLogEvent(LoggableEventEnum.ON_LOCATION_REJECTED);
				loggableEvent.setReason("Null location.");
				loggableEvent.build(context);

			}
		}
	}

	private void capturePing(Context context, Location location) {
		// Marked before the service starts, so the subclass's next doReceive check measures from
		// this moment even if the service is slow.
		markLastPingTime();
		Intent serviceIntent = new Intent(context, DelphinusPingService.class);
		serviceIntent.putExtra("location", location);
		serviceIntent.putExtra("radius", 150);
		serviceIntent.putExtra("force_refresh", true);
		context.startService(serviceIntent);
	}

	/**
	 * Implement check to determine if capturePing should be called.
	 */
	protected abstract boolean doReceive(Context context, Intent intent);
	
	/**
	 * Mark last ping time.
	 */
	protected abstract void markLastPingTime();

}
