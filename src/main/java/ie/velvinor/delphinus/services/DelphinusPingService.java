/*
 * Runs each intent it receives to record a position report in one of two ways. When the intent
 * carries both a trip point id and a trip id, that stored point is handed to a single-trip-point
 * registration task. Otherwise a ping task is built from the intent's location extra, the current
 * battery level, the application's user and a performance-mode flag, and then executed.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.RegisterPingTask;
import ie.velvinor.delphinus.task.RegisterSingleTripPointTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import org.springframework.http.HttpStatus;

public class DelphinusPingService extends IntentService {

	public static final String TAG = "DelphinusPingService";

	public DelphinusPingService() {
		super("DelphinusPingService");
	}

	@Override
	public void onCreate() {		
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The default of -1 marks a missing id, and hasSinglePoint checks for exactly that value.
		long tripPointId = intent.getLongExtra("trip_point_id", -1);
		String tripId = intent.getStringExtra("trip_id");

		if (hasSinglePoint(tripPointId, tripId)) {
			RegisterSingleTripPointTask singlePointRegistrationTask = new RegisterSingleTripPointTask(getApplicationContext(), tripPointId, tripId);
			singlePointRegistrationTask.execute();
		} else {
			Location l = (Location) intent.getExtras().get("location");

			RegisterPingTask pingTask = new RegisterPingTask(getApplicationContext(), l, 
					BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext()), new PostActionCommand() {
				@Override
				public void executeAction(Object data) {}
				@Override
				public void onError(String message) {}
				@Override
				public void onError(HttpStatus statusCode, String message) {}
			}, DelphinusApplication.getInstance(this).getUser(), intent.getBooleanExtra("safetrx.PERFORMANCE_MODE", false));
			pingTask.execute();
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both values are required: an id of 5 with a null trip id still goes to the ping branch.
	 */
	private boolean hasSinglePoint(long tripPointId, String tripId) {
		return tripPointId != -1 && tripId != null;
	}
}
