/*
 * Retries uploading every pending photo ping held in TripDAO, one at a time. Each ping is marked
 * pending_upload, posted with its compressed image through ServiceClient, marked submitted, and
 * then its local file is deleted. If any step before deletion throws, that ping's status goes back
 * to pending and the loop continues with the next one. A static flag makes intents that arrive
 * during a run get ignored.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.BitmapUtils;

import java.io.File;
import java.util.List;

import safetrx.R;

/**
 * Service accepts upload request for a photograph and sends it to the WS.
 *
 */
public class JourneyLogUploadService extends IntentService {

	/**
	 * Static guard shared by all instances; it is true while a run over the pending list is in
	 * progress.
	 */
	private static boolean uploadInProcess;

	public JourneyLogUploadService() {
		super("JourneyLogUploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (!uploadInProcess) {
			try {
				uploadInProcess = true;
				TripDAO tripDAO = new TripDAO(this);
				// A null or empty list leaves the loop unrun, and the flag is simply reset.
				List<SinglePhotoPing> pendingPhotoTripPoints = tripDAO.getPendingPhotoTripPoints();
				long _id;

				if (pendingPhotoTripPoints != null && !pendingPhotoTripPoints.isEmpty()) {
					for (SinglePhotoPing pendingPhotoPing : pendingPhotoTripPoints) {
						try {
							_id = pendingPhotoPing.get_id();
							// The status changes before the upload, so a ping whose upload is
							// underway is marked as pending_upload.
							tripDAO.markJourneyLogAs(_id, pendingPhotoPing.getTripId(), "pending_upload");
							PhotoTripPoint photoTripPoint = new PhotoTripPoint(pendingPhotoPing);
							PhotoPing photoPingForUpload = new PhotoPing(photoTripPoint,
									pendingPhotoPing.getTripId(),
									pendingPhotoPing.getTransId(), pendingPhotoPing.getClientVersion());
							// Any exception here skips the submitted mark and file deletion and
							// goes to the reset below.
							callUploadService(pendingPhotoPing.getFilePath(), photoPingForUpload);
							//This is a pending journey log. Hence we mark as submitted instead of pending.
							tripDAO.markJourneyLogAs(_id, pendingPhotoPing.getTripId(), "submitted");
							//Delete the physical file for which the Journey log was submitted
							try {
								if (pendingPhotoPing.getFilePath()!=null &&
										pendingPhotoPing.getFilePath().length()>0) {
									File file = new File(pendingPhotoPing.getFilePath());
									if (file.exists()) {
										file.delete();
									}
								}
							} catch (Exception e) {
								Bugfender.e("JourneyLogUploadService", "Failed to delete photograph " +
										"post upload. Cause: " + e.getMessage());
							}
						} catch (Throwable e) {
							e.printStackTrace();
							Bugfender.e("JourneyLogUploadService", "Failed to upload pending photo ping " + pendingPhotoPing.getComment() + ", " + pendingPhotoPing.getFilePath());
							//reset status of this pending photo ping
							tripDAO.markJourneyLogAs(pendingPhotoPing.get_id(), pendingPhotoPing.getTripId(), "pending");
						}
					}
				}

			} catch (Exception e) {
			}

			uploadInProcess = false;
		}
	}

	/**
	 * The server's response is discarded, so the ping keeps its existing transaction id.
	 */
	private void callUploadService(String incidentImageFilePath, PhotoPing photoPingForUpload) throws Exception {
		ServiceClient uploadClient = new ServiceClient(getApplicationContext());
		uploadClient.setBaseServiceUrl(getString(R.string.baseUrl));
		uploadClient.postPhoto(photoPingForUpload, 
				BitmapUtils.decodeAndCompressSampledBitmapFromFile(incidentImageFilePath));
	}
}
