/*
 * Reacts to a broadcast carrying a flag alpha code by alerting the user about a trip. A non-zero
 * code is turned into message text by getFlagAlphaNotificationMessage, and only code 1 produces
 * any text. The context passed to the constructor, not the one handed to onReceive, decides the
 * form of the alert: a high-importance notification or an AlertDialog. Both forms lead to
 * ActiveTripMapActivity with the broadcast's trip id and tracking mode. The stored context is also
 * used for every string, service lookup and activity start.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ie.velvinor.delphinus.activity.ActiveTripMapActivity;

import safetrx.R;

public class FlagAlphaReceiver extends BroadcastReceiver {

	private static final String FLAG_ALPHA_CHANNEL_ID = "flag_alpha";

	/**
	 * Set once at construction and used for all UI work, so one instance is tied to the component
	 * that registered it.
	 */
	private final Context context;
	
	public FlagAlphaReceiver(Context context) {
		this.context = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent != null) {					
			
			// Read as an Integer so that an absent extra gives null instead of 0; both null and 0
			// are then treated as "no flag" by the check below.
			Integer flagAlphaCode = (Integer) intent.getExtras().get("safetrx.BROADCAST_EXTRA_FLAG_ALPHA_CODE");
			String tripId = intent.getExtras().getString("TRIP_ID_EXTRA");
			boolean trackingMode = intent.getExtras().getBoolean("safetrx.TRACKING_MODE_EXTRA");
			
			if(flagAlphaCode != null && flagAlphaCode != 0) {
				// A Service or Application context posts a notification. An Activity context shows
				// a dialog. Any other context shows nothing.
				if( this.context instanceof Service || this.context instanceof Application) {
					displayFlagAlphaNotification(flagAlphaCode, tripId, trackingMode);
				} else if( this.context instanceof Activity) {
					displayFlagAlphaDialog(flagAlphaCode, tripId, trackingMode); 
				}
			}
		}
	}
	
	private void displayFlagAlphaNotification(int flagAlphaCode, String tripId, boolean trackingMode) {
		
		// Null for any code other than 1, so a code such as 2 passes the onReceive check but posts
		// nothing.
		String flagAlphaNotificationMessage = getFlagAlphaNotificationMessage(flagAlphaCode);
		
		if (flagAlphaNotificationMessage != null && !flagAlphaNotificationMessage.isEmpty()) {

			// Two styles are set; the builder keeps the last one, so the expanded view shows the
			// message text and not the title.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FLAG_ALPHA_CHANNEL_ID)
					.setSmallIcon(safetrx.R.drawable.notification)
					.setContentTitle(context.getString(safetrx.R.string.flag_alpha_notification_title_1))
					.setContentText(flagAlphaNotificationMessage)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(context.getString(safetrx.R.string.flag_alpha_notification_title_1)))
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(flagAlphaNotificationMessage))
					.setAutoCancel(true);

			Intent notificationIntent = new Intent(context, ActiveTripMapActivity.class);
			notificationIntent.putExtra("TRIP_ID_EXTRA", tripId);
			notificationIntent.putExtra("safetrx.TRACKING_MODE_EXTRA", trackingMode);
			
			// FLAG_IMMUTABLE is required from Android S on. FLAG_UPDATE_CURRENT with the fixed
			// request code 0 rewrites the extras of any existing pending intent, so a tap opens
			// the latest trip id.
			PendingIntent contentIntent= null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			builder.setContentIntent(contentIntent);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Channels exist only from Android O on; calling this again with the same id keeps the
			// existing channel, so doing it on every alert does not reset the user's settings.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(FLAG_ALPHA_CHANNEL_ID,
						context.getString(safetrx.R.string.flag_alpha_notification_title_1),
						NotificationManager.IMPORTANCE_HIGH));
			}
			// A fixed notification id means each new flag alpha alert replaces the previous one
			// instead of stacking.
			manager.notify(safetrx.R.id.flag_alpha_notification, builder.build());
		}
	}
	
	private void displayFlagAlphaDialog(int flagAlphaCode, String tripId, boolean isTrackingMode) {
		
		final String message = getFlagAlphaNotificationMessage(flagAlphaCode);
		
		if (message != null && !message.isEmpty()) {

			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.notification_dialog_title)) // Title
					.setMessage(message) // Message
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.view_map,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The map opens with the same trip id and tracking mode that
									// the broadcast carried, matching the notification path.
									Intent intent = new Intent(context, ActiveTripMapActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("TRIP_ID_EXTRA", tripId);
									intent.putExtra("safetrx.TRACKING_MODE_EXTRA", isTrackingMode);
									context.startActivity(intent);
								}
							}
					)
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Maps a code to user-facing text; only 1 has a string, every other value returns null, and
	 * callers treat null as "show nothing".
	 */
	private String getFlagAlphaNotificationMessage(int flagAlphaCode) {
		if(flagAlphaCode == 1) {
			return context.getString(safetrx.R.string.flag_alpha_notification_message_1);
		}
		return null;
	}
}
