/*
 * Runs one periodic ping cycle in one of two ways. In performance mode it records no new point and
 * only retries uploads for the active performance trip: first the pending pings as one batch, then
 * retry pings grouped into transactions and sent one by one. In alert mode it records a new ping
 * against the active or pending trip and stores it locally as pending. When online, it first
 * activates a pending trip on the server and then sends the queued pings. Each upload failure is
 * logged and absorbed, so the rest of the cycle continues.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.utils.Transaction;

import java.util.List;
import java.util.UUID;

public class RegisterPingTask extends PendingPingsSubmitterTask<Void> {
	private static final String TAG = RegisterPingTask.class.getSimpleName();

	private Location location;
	private float batteryLevel;
	private final User user;
	private final boolean isPerformanceMode;
	private AppPreferences prefs = AppPreferences.getInstance(context);

	public RegisterPingTask(Context context, Location location, float batteryLevel, PostActionCommand command, User user, boolean isPerformanceMode) {
		super(context);
		this.location = location;
		this.batteryLevel = batteryLevel;
		this.command = command;
		this.user = user;
		this.isPerformanceMode = isPerformanceMode;
	}

	@Override
	public Void doCall() {

		Bugfender.d(TAG, "Attempting to register ping for location " + location.toString());

		if(isPerformanceMode) {

			PerformanceTrip activeTrip = tripDAO.getActivePerformanceTrip();
			// Without an active performance trip nothing is sent.
			if (activeTrip != null) {

				List<SinglePing> pendingTransmissionPerfPings = tripDAO.getAllPendingTransmissionPerfPings(activeTrip.get_id());
				if(pendingTransmissionPerfPings!=null) {
					try {
						submitPendingPerformanceSafetyPingsToServer(activeTrip.getTripId(), pendingTransmissionPerfPings);
					} catch (Exception e) {
						Bugfender.e(TAG, "Exception sending performance pings " + e.getMessage());
						Log.e(TAG, "Exception sending performance pings", e);
					}
				}

				// Each transaction is submitted in its own try, so one failed transaction does not
				// stop the rest.
				List<Transaction<SinglePing>> transactions = Transaction.groupIntoTransactions(tripDAO.getAllPendingTransmissionForRetry(activeTrip.get_id()));
				for(Transaction transaction : transactions) {
					try {
						submitTransaction(transaction, activeTrip.getTripId());
					} catch (Exception e) {
						Bugfender.e(TAG, "Exception resending transaction " + e.getMessage());
						Log.e(TAG, "Exception resending transaction", e);
					}
				}

			}

		} else {

			TripState trip = tripDAO.getActiveOrPendingTrip();
			String transactionId = UUID.randomUUID().toString();

			int lastRecordingInterval = DelphinusApplication.getInstance(context).getTrackModeRecordingInterval();

			// The trip id is null when no trip exists; the ping is still logged locally.
			SinglePing singlePing = new SinglePing(location, trip != null ? trip.getTripId() : null, batteryLevel, transactionId, getNetworkName(), getSignalStrength(), lastRecordingInterval);
			PingStateDecorator decorator = PingStateDecorator.getInstance(context, singlePing);

			// Every alert-mode ping carries ALERT_MODE; FLAG_ALPHA_ACTIVE is added only while the
			// preference says flag alpha is active.
			decorator.decorate(PingStateDecorator.ALERT_MODE);
			if(prefs.hasActiveFlagAlpha()) {
				decorator.decorate(PingStateDecorator.FLAG_ALPHA_ACTIVE);
			}
			Bugfender.d(TAG, "Log ping as pending to on board database with transaction id " + transactionId);
			// The ping is logged before any network work, so it survives a failed or offline
			// upload.
			tripDAO.logPing(trip, decorator.build(), transactionId);

			if (isConnected()) {
				if (trip != null) {
					Bugfender.d(TAG, "Pending or Active trip found with trip id " + trip.getTripId() + ". Submitting ping to server.");

					// A trip with a status other than pending or active gets no upload here.
					if ("pending".equals(trip.getStatus())) {
						try {
							Bugfender.d(TAG, "Trip has a status of pending. Submitting to server for activation.");
							trip.setClientVersion(DelphinusApplication.getVersionName());
							// Creating the trip returns the server's trip id and the user's new
							// balance. The local trip is switched to that id and marked active
							// before its pending pings are sent, so they go under the server id.
							// If any step throws, the later steps are skipped and the pings stay
							// pending.
							CreateTripResponse response = serviceClient.createTrip(trip);
							user.setCredit(response.getBalance());
							String saftyTxTripId = response.getTripId();
							Bugfender.d(TAG, "Pending trip successfully submitted to server. Activated trip id: " + saftyTxTripId);
							trip.setTripId(saftyTxTripId);
							tripDAO.markTripAsActive(saftyTxTripId, Long.parseLong(trip.get_id()));
							trip.setStatus("active");
							submitPendingPingsToServer(trip, transactionId);
						} catch (Exception e) {
							Bugfender.w(TAG, "Failed to submit pending pings to server. Cause: " + e.getMessage());
						}
					} else if ("active".equals(trip.getStatus())) {
						try {
							submitPendingPingsToServer(trip, transactionId);
						} catch (Exception e) {
							Bugfender.w(TAG, "SubmitPendingPingsToServer: " + e.getMessage());
						}
					}
				} else {
					Bugfender.d(TAG, "No active trip found. Ping logged for future submission to server.");
				}
			} else {
				Bugfender.d(TAG, "Device offline. Ping logged for future submission to server.");
				// Offline, the ping stays pending and a broadcast announces it.
				broadcastPendingPing();
			}
		}

		return null;
	}


}
