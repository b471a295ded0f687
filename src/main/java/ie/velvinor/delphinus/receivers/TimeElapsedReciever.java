/*
 * Posts the trip ETA notification when its broadcast fires. The title is fixed. The body comes
 * from a string resource id in the "message" extra and defaults to the overdue message. Tapping
 * the notification opens SplashscreenActivity. After posting, it logs a local-notification event
 * whose type is the shown text.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger;

import safetrx.R;

public class TimeElapsedReciever extends BroadcastReceiver {

	/**
	 * Cached on first use so later broadcasts to this instance skip the service lookup.
	 */
	private NotificationManager notifManager;

	@Override
	public void onReceive(Context context, Intent intent) {

		String title = context.getString(R.string.etaTitle);
		// The extra holds a resource id, not text; when it is missing, etaMessageOverdue is shown.
		String notificationText = context.getString(intent.getIntExtra("message", R.string.etaMessageOverdue));

		Intent notificationIntent = new Intent(context, SplashscreenActivity.class);
		PendingIntent contentIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Before Android S, no flags are passed; from S on, an immutability flag is required.
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		}
		
		if (notifManager == null) {
			notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		NotificationCompat.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// The channel is created only if absent, so vibration and the title-based name are
			// fixed at first creation and later user changes stay.
			NotificationChannel mChannel = notifManager.getNotificationChannel("escalation_channel_id");
			if (mChannel == null) {
				mChannel = new NotificationChannel("escalation_channel_id", title, importance);
				mChannel.enableVibration(true);
				notifManager.createNotificationChannel(mChannel);
			}
			
			builder = new NotificationCompat.Builder(context, "escalation_channel_id");

			builder.setContentText(notificationText)
			.setSmallIcon(R.drawable.notification)
			.setContentTitle(title).setAutoCancel(true)
			.setTicker(notificationText)
			.setContentIntent(contentIntent)
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(notificationText))
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
		} else {
			
			// Before Android O the channel id is ignored by NotificationCompat, so this branch
			// builds the same notification without creating a channel.
			builder = new NotificationCompat.Builder(context, "escalation_channel_id");

			builder.setContentText(notificationText)
			.setSmallIcon(R.drawable.notification)
			.setContentTitle(title).setAutoCancel(true)
			.setTicker(notificationText)
			.setContentIntent(contentIntent)
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(notificationText))
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		Notification notification = builder.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so a newer ETA notification replaces the earlier one.
		manager.notify(safetrx.R.id.time_elapsed_notification, notification);	
		
		SafeTrxEventLogger.LoggableEventMessageBuilder logMessage = SafeTrxEventLogger.createNewLogEvent(SafeTrxEventLogger.LoggableEventEnum.ON_LOCAL_NOTIFICATION);
		logMessage.setNotificationType(notificationText);
		logMessage.build(context);
	}

}
