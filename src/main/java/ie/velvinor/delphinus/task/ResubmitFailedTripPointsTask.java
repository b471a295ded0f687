/*
 * Resends stored performance pings for the active performance trip in two passes. The first pass
 * sends pings queued with the emergency-upload status, and the second sends pings recorded as
 * failed. Any exception is logged and ends the task.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;

import java.util.ArrayList;
import java.util.List;

public class ResubmitFailedTripPointsTask extends PendingPingsSubmitterTask<Void> {

	private static final String TAG = ResubmitFailedTripPointsTask.class.getSimpleName();

	public ResubmitFailedTripPointsTask(Context context) {
		super(context);
	}

	@Override
	public Void doCall() {

		try {

			PerformanceTrip activeTrip = tripDAO.getActivePerformanceTrip();

			// first check if pings should be prioritised and sent
			List<SinglePing> pendingEmergencyPings = tripDAO.getAllPerfAlertPings(activeTrip.getTripId());
			List<SinglePing> prioritySinglePings = new ArrayList<SinglePing>();
			for(int i=0;i<pendingEmergencyPings.size(); i++) {
				SinglePing emergencyPing = pendingEmergencyPings.get(i);
				// RegisterOneTimePingTask sets this status when an emergency or assistance ping
				// fails to upload. Matching pings are relabelled emergency_trip on the in-memory
				// objects before they are sent.
				if (emergencyPing.getStatus().equals("upload_emergency_on_connected")) {
					prioritySinglePings.add(emergencyPing);
					emergencyPing.setStatus("emergency_trip");
				}
			}
			// The priority batch goes before the failed pings, so emergency data is sent first; if
			// it throws, the failed-ping pass is skipped.
			if(!prioritySinglePings.isEmpty()) {
				submitPendingPerformanceSafetyPingsToServer(activeTrip.getTripId(), prioritySinglePings);
			}

			// Now push pings with status failure
			List<SinglePing> pendingPings = tripDAO.getAllFailedTripPointsForResubmission(activeTrip.get_id());
			if (pendingPings != null && !pendingPings.isEmpty()) {
				submitPendingPerformanceSafetyPingsToServer(activeTrip.getTripId(), pendingPings);
			}

		} catch (Exception e) {
			Bugfender.e(TAG, "Failed to send pings to server. " + e.getMessage());
			Log.e(TAG, "Failed to send pings to server. ", e);
		}
		return null;
	}
}
