/*
 * Uploads one incident photo per intent. It builds a SinglePhotoPing from the intent's location,
 * trip, time and file path plus live battery, network and signal readings, then wraps it in a
 * PhotoTripPoint and a PhotoPing. It posts that with the compressed image through ServiceClient.
 * On success it shows a notification, copies the server's media and transaction ids onto the ping
 * and saves it through TripDAO when a trip id exists; any failure shows a failure notification. A
 * static flag shared by all instances makes an intent that arrives mid-upload get dropped.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.BitmapUtils;

import java.io.File;
import java.util.UUID;

import safetrx.R;

/**
 * Service accepts upload request for a photograph and sends it to the WS.
 *
 */
public class IncidentPhotoUploadService extends IntentService {

	/**
	 * Created during field initialisation with the service itself as the context.
	 */
	TripDAO tripDAO = new TripDAO(this);
	/**
	 * Static, so it is shared across instances in the process; it is true only while an upload
	 * runs.
	 */
	private static boolean uploadInProcess;

	public IncidentPhotoUploadService() {
		super("IncidentPhotoUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Location l = (Location) intent.getExtras().get("location");
		String tripId = intent.getStringExtra("TRIP_ID");
		String userId = intent.getStringExtra("user_id");
		SinglePhotoPing photoPing;
		float realTimeBatteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext());
		// Each intent gets a fresh random transaction id, which is replaced by the server's id
		// after a successful upload.
		String transId = UUID.randomUUID().toString();
		String timeStamp = intent.getStringExtra("DATE_TIME");
		String filepath = intent.getStringExtra("FILE_PATH");

		// While the flag is set the intent is ignored entirely: no upload, no notification and no
		// retry.
		if (!uploadInProcess) {
			try {
				uploadInProcess = true;

				// Record the photo ping
				int trackModeRecordingInterval = DelphinusApplication.getInstance(this).getTrackModeRecordingInterval();
				photoPing = new SinglePhotoPing(l, tripId, realTimeBatteryLevel,
						getNetworkName(this), transId, getSignalStrength(), "PHOTO_INCIDENT",
						DelphinusApplication.getVersionName(), timeStamp, trackModeRecordingInterval);
				// With no path supplied, the fixed tripImage.jpg in the app's files directory is
				// used instead.
				if (filepath != null) {
					photoPing.setFilePath(filepath);
				} else {
					photoPing.setFilePath(cameraImageFilePath());
				}

				try {
					PhotoTripPoint photoTripPoint = new PhotoTripPoint(photoPing);
					PhotoPing photoPingForUpload = new PhotoPing(photoTripPoint,
							photoPing.getTripId(),
							userId,
							photoPing.getTransId(), photoPing.getClientVersion());

					// Throws on any upload failure, so the success notification and the id updates
					// below run only after the post returns.
					IncidentPhotoResponse response = callUploadService(photoPing.getFilePath(), photoPingForUpload);

					//upload was ok, send notification.
					showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationSuccess));

					//update photo ping with remote ids
					photoPing.setStatus("submitted");
					photoPing.setPhotoId(response.getMediaId());
					photoPing.setTransId(response.getTransId());

					// A ping without a trip id is uploaded but never stored locally.
					if (photoPing.getTripId() != null) {
						tripDAO.saveIncidentPhotoPing(photoPing);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Bugfender.e("IncidentPhotoUpldSvc", "Failed to upload pending photo ping " + photoPing.getComment() + ", " + photoPing.getFilePath());
					showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationFailure));
				}
			} catch (Exception e) {
				Bugfender.e("IncidentPhotoUpldSvc", "Exception creating photo ping " + e.getMessage());
				Log.e("IncidentPhotoUpldSvc", "Exception creating photo ping ",e);
				showIncidentPhotoNotification(getString(R.string.incidentPhotoNotificationFailure));
			} finally {
				// Clearing the flag in finally means a failed upload does not leave every later
				// intent ignored.
				uploadInProcess = false;
			}
		}
	}

	private void showIncidentPhotoNotification(String contentText) {
		// The second setStyle replaces the first, so the expanded view shows contentText rather
		// than the title.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"Informational")
				.setSmallIcon(R.drawable.notification)
				.setContentTitle(getString(R.string.incidentPhotoNotificationTitle))
				.setContentText(contentText).setStyle(new NotificationCompat.BigTextStyle()
						.bigText(getString(R.string.incidentPhotoNotificationTitle)))
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(contentText))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed notification id means each new success or failure notice replaces the previous
		// one.
		notificationManager.notify(R.id.incident_photo_notification, notificationBuilder.build());
	}

	private String cameraImageFilePath() {
		File file = new File(getFilesDir(), "tripImage.jpg");
		return file.getAbsolutePath();
	}

	/**
	 * Decodes and compresses the image file before posting it with the ping to the server at the
	 * baseUrl resource.
	 */
	private IncidentPhotoResponse callUploadService(String incidentImageFilePath, PhotoPing photoPingForUpload) throws Exception {
		ServiceClient uploadClient = new ServiceClient(getApplicationContext());
		uploadClient.setBaseServiceUrl(getString(R.string.baseUrl));
		return uploadClient.postPhoto(photoPingForUpload, 
				BitmapUtils.decodeAndCompressSampledBitmapFromFile(incidentImageFilePath));
	}

	protected String getNetworkName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		// Produces the operator name, a comma, and the integer network type code, for example
		// "Operator, 13".
		String networkName = tm.getNetworkOperatorName() + ", " + tm.getNetworkType();
		return networkName;
	}

	/**
	 * Reads the value currently held statically by the phone state listener.
	 */
	protected int getSignalStrength() {
		return DelphinusPhoneStateListener.getSignalStrength();
	}
}
