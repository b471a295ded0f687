/*
 * Stops trip tracking when the server reports that the user has no active trip. onReceive reads
 * "user_id" and runs GetActiveTripIdTask with a TripExistanceCheckerCommand. The task reports back
 * through executeAction or one of the onError methods. A null trip id stops both tracking services
 * and cancels the alarm that matches the received intent. Errors are only logged, so tracking
 * continues.
 */
package ie.velvinor.delphinus.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.safetrx.tasks.GetActiveTripIdTask;

import org.springframework.http.HttpStatus;

public class TripExistanceChecker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String userId = intent.getStringExtra("user_id");
		
		// The received intent is passed along so the command can rebuild a matching PendingIntent
		// and cancel that alarm.
		GetActiveTripIdTask task = new GetActiveTripIdTask(context, userId, new TripExistanceCheckerCommand(context, intent));
		task.execute();
	}
	
	/**
	 * Checks if there is an active trip for the specified user, if none found
	 * will stop tracking services.
	 *
	 */
	private static class TripExistanceCheckerCommand implements PostActionCommand<String> {

		private Context context;
		private AlarmManager alarmManager;
		private Intent intent;

		public TripExistanceCheckerCommand(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void onError(String errorDescription) {
			Bugfender.d("Failed:", "Failed to check for active trip on server");
		}

		@Override
		public void onError(HttpStatus httpStatus, String errorDescription) {
			Bugfender.d(httpStatus + ":", "TripExistanceCheckerCommand: " + errorDescription);
		}

		@Override
		public void executeAction(String activeTripId) {

			// Only null counts as "no trip"; any returned id leaves services and alarm untouched.
			if(activeTripId == null) {

				this.stopActiveService(context);

				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				PendingIntent cancelTrackingIntent = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// AlarmManager.cancel matches by request code and intent equality (action,
					// data, type, component, categories; extras are not compared). A PendingIntent
					// for the same intent with request code 0 therefore finds the alarm that
					// delivered this broadcast if it was set that way.
					cancelTrackingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				} else {
					cancelTrackingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				}

				alarmManager.cancel(cancelTrackingIntent);
			}
		}

		/**
		 * stopService on a service that is not running just returns false, so both services are
		 * stopped without checking which one is active.
		 */
		private void stopActiveService(Context context) {
			Intent stopTrackTripIntent = new Intent(context, TrackTripService.class);
			context.stopService(stopTrackTripIntent);

			Intent stopTrackPerformanceTripIntent = new Intent(context, TrackPerformanceTripService.class);
			context.stopService(stopTrackPerformanceTripIntent);
		}
	}
}
