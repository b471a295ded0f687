/*
 * Starts a trip on the server, saves it locally, and then arms a repeating broadcast alarm that
 * checks whether the trip still exists. With no connection it shows the connection-required dialog
 * and returns null, but it still arms the alarm.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;

import safetrx.R;

public class CreateTripTask extends DelphinusRoboAsyncTask<CreateTripResponse> {
    private final User user;
    private Trip trip;
    private AlarmManager alarmManager;

    public CreateTripTask(Activity context, PostActionCommand<CreateTripResponse> command,
                          Trip trip, String pleaseWait) {
        super(context);
        this.trip = trip;
        this.command = command;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(pleaseWait);
        // The user is read from the application once, at construction.
        this.user = DelphinusApplication.getInstance(getContext()).getUser();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public CreateTripResponse doCall() {
        CreateTripResponse ctr = null;
        trip.setClientVersion(DelphinusApplication.getVersionName());
        if(isConnected()) {
			// The trip is sent with its default type name and then given back its displayed name
			// before it is saved, so only the server sees the translated value.
			String oldType = trip.getType();
	        translateTripTypeToEnglish(trip);
	        ctr = serviceClient.createTrip(trip);
	        trip.setEmergencyNumbers(ctr.getEmergencyNumbers());
	        user.setCredit(ctr.getBalance());
	        trip.setType(oldType);
	        trip.setTripId(ctr.getTripId());
	        trip.setTripToken(ctr.getToken());
	        // Saved locally only after the server id, token and emergency numbers have been copied
	        // in.
	        tripDAO.startTrip(trip);
        } else {
        	DelphinusActivity.showNetworkConnectionRequiredDialog(context,R.string.dataConnectionRequiredToStartTripMessage);
        }
        // Runs whether or not a connection was available.
        prepareTripExistanceAlarm();
        return ctr;
    }

    private void prepareTripExistanceAlarm() {
        Intent intent = new Intent(context, TripExistanceChecker.class);
        intent.putExtra("user_id",user.getUserId());
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's user_id
        // extra; from API 31 FLAG_IMMUTABLE is added as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // in case an alarm already exists, cancel it
        alarmManager.cancel(pendingIntent);
        // Fires at once as a wall-clock wakeup and repeats every 1000 * 60 * 5 = 300000 ms, five
        // minutes; the cancel just before drops any alarm left from an earlier trip.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), 1000 * 60 * 5, pendingIntent);
    }

    private void translateTripTypeToEnglish(Trip trip) {
		String[] tripTypes = context.getResources().getStringArray(R.array.tripTypes);
		String[] defaultTripTypes = context.getResources().getStringArray(R.array.defaultTripTypes);
		
		for(int ii=0;ii<tripTypes.length;ii++) {
			
			if(tripTypes[ii].equals(trip.getType())){
				trip.setType(defaultTripTypes[ii]);
				break;
			}		
		}		
	}
}
