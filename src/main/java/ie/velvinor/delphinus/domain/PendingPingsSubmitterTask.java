package ie.velvinor.delphinus.domain;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.safetrx.model.PingResponse;
import ie.velvinor.safetrx.utils.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import safetrx.R;

/**
 * Base for tasks that send locally stored pings to the server in batches, using the inherited
 * tripDAO and serviceClient, and that tell the UI through local broadcasts.
 */
public abstract class PendingPingsSubmitterTask<T> extends DelphinusRoboAsyncTask {

	/** Local broadcaster */
	private LocalBroadcastManager broadcastManager;

	protected static String TAG;

	public PendingPingsSubmitterTask(Context context) {
		super(context);
		TAG = getClass().getSimpleName();
	}
	protected void submitPendingPingsToServer(Trip trip, String transId)
			throws Exception {
		Bugfender.d(TAG, "Submitting ping(s) with trip id " + trip.getTripId());
		// Sends every pending ping the DAO returns. The trip argument only supplies the trip id,
		// so nothing is filtered by trip here.
		List<SinglePing> pendingTpoints = tripDAO.getAllPendingPings();
		Ping ping;
		if (pendingTpoints != null && !pendingTpoints.isEmpty()) {
			Bugfender.d(TAG, "Found " + pendingTpoints.size()
					+ " previously pending pings to submit to server during ping submission.");

			// Each batch from the 500-sized transaction goes out as one request. An empty or null
			// list sends nothing.
			Transaction<SinglePing> transaction = new Transaction<SinglePing>(500, pendingTpoints);
			for (int i = 0; i < transaction.getNumberOfBatches(); i++) {
				List<SinglePing> batch = transaction.getBatch(i);
				// Every batch reuses the transId passed in, so all requests from one call share
				// it.
				ping = new Ping(trip.getTripId(), transId);
				ping.setClientVersion(DelphinusApplication.getVersionName());
				ping.addPings(batch);
				try {
					Bugfender.d(TAG, "Submitting ping to server: " + ping.toString());
					PingResponse response = serviceClient.ping(ping);
					// Only the first ping of the batch is reported to the UI, not every ping sent.
					broadcastPing(batch.get(0));
					broadcastPingResponse(response, trip.getTripId(), false); //trip is always standard
					if (ping.getTripPoints().size()> 1){
						Bugfender.d(TAG, "Total of " + ping.getTripPoints().size() + " pending pings successfully submitted to the server.");
					} else {
						Bugfender.d(TAG, "Ping(s) registered with transaction id " + ping.getTransId());
					}
					//Mark pending pings as submitted from big transaction and handle nulls
					if (batch == null) batch = new ArrayList<SinglePing>(1);
					// A batch is marked submitted only after the server call returns. A batch that
					// fails stays pending for a later attempt.
					tripDAO.updatePendingPingsToSubmitted(batch, trip.getTripId());
				} catch (Exception e) {
					// Stops at the first failed batch. Earlier batches stay marked submitted and
					// later ones are never tried. The cause is not chained.
					throw new Exception(
							"Failed to send ping to server with transId " + ping.getTransId()
									+ ". Logging ping for future submission to server.");
				}
			}
		}
	}

	/**
	 * Method to submit the pending pings for tracking mode trip. We need to
	 * find the activePerformanceTrip and check for the startTime of the trip(chrono)
	 * and only then we can throw the pings to server. We cannot throw pings that
	 * are made before the activeTrip started.
	 * <p>
	 * This functions assumes that all the pings supplied are TIMESTAMP'd and NOT CHRONO'd.
	 * It takes that only the pings made after the PERFORMANCE trip is initialised should be
	 * submitted to the server.
	 *
	 * @param tripid trip id
	 * @param pings pendingPing
	 * @throws Exception ex
	 */
	protected void submitPendingPerformanceSafetyPingsToServer(String tripid, List<SinglePing> pings) throws Exception{
		// Pings are filtered against the active performance trip's start time, not against the
		// tripid argument.
		PerformanceTrip activePerformanceTrip = tripDAO.getActivePerformanceTrip();

		long performanceTripStartTime = 0;

		performanceTripStartTime = activePerformanceTrip.getStartTime();

		//Let's clear out the pings that we do not need to send
		for (int i = 0; i < pings.size(); i++) {
			SinglePing sPing = pings.get(i);
			String ts = sPing.getDateTime();
			// The pattern parses in the device's default time zone. The result is then compared
			// with startTime in epoch milliseconds.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date d = null;
			try {
				d = sdf.parse(ts);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long pingTime = d.getTime();
			// Strictly greater, so a ping stamped exactly at the start time is dropped.
			if (pingTime > performanceTripStartTime){
				PingStateDecorator pingStateDecorator = PingStateDecorator.getPendingInstance(sPing);
				int pingState = sPing.getPingState();
				// PERF_MODE is a bit flag. It is applied through the decorator only when that bit
				// is not already set.
				if ((pingState & PingStateDecorator.PERF_MODE) == PingStateDecorator.PERF_MODE){
					//all is well, do not do anything
				} else {
					pingStateDecorator.decorate(PingStateDecorator.PERF_MODE);
				}
			} else {
				//Do not include the ping in list
				Bugfender.d(TAG, "Out of Trip Ping, DO NOT INCLUDE");
				pings.remove(i);
				// the next ping has moved into this index
				i--;
			}
		}



		if (pings != null && !pings.isEmpty()) {
			Bugfender.d(TAG, "Found " + pings.size()
					+ " previously pending performance pings to submit to server during ping submission.");

			// submitTransaction filters by start time again, so this earlier pass mainly sets the
			// flag and shrinks the list.
			Transaction<SinglePing> transaction = new Transaction<SinglePing>(500, pings);
			submitTransaction(transaction, tripid);
		}
	}

	/**
	 * Calling this directly still applies the start time filter, because it reads the active
	 * performance trip itself.
	 */
	protected void submitTransaction(Transaction<SinglePing> transaction, String tripId) throws Exception {

		//We will exclude the pings before startTime of the performance trip from the pings list before we throw it to server

		long performanceTripStartTime = 0;
		Ping ping;

		PerformanceTrip activePerformanceTrip = tripDAO.getActivePerformanceTrip();

		performanceTripStartTime = activePerformanceTrip.getStartTime();

		for (int i = 0; i < transaction.getNumberOfBatches(); i++) {
			List<SinglePing> batch = transaction.getBatch(i);
			List<SinglePing> toSubmit = new ArrayList<>();

			for (int j = 0; j < batch.size(); j++) {
				SinglePing sPing = batch.get(j);
				String ts = sPing.getDateTime();
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				Date d = null;
				try {
					d = sdf.parse(ts);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long pingTime = d.getTime();
				if (pingTime > performanceTripStartTime){
					toSubmit.add(sPing);
				}
			}
			// The batch is recorded under the transaction id and its batch index before sending,
			// so the record exists even if the send fails.
			tripDAO.setPendingPerfPingTransaction(toSubmit, tripId, transaction.getTransactionId(), String.valueOf(i));

			// Unlike the standard path, each batch gets its own random transId.
			ping = new Ping(tripId, UUID.randomUUID().toString());
			ping.setClientVersion(DelphinusApplication.getVersionName());
			ping.addPings(toSubmit);
			try {
				Bugfender.d(TAG, "Submitting performance pings to server: " + ping.toString());
				PingResponse response = serviceClient.ping(ping);
				broadcastPingResponse(response, tripId, true); //if there is a response broadcast it
				if (ping.getTripPoints().size()> 1){
					Bugfender.d(TAG, "Total of " + ping.getTripPoints().size() + " pending performance pings successfully submitted to the server.");
				} else {
					Bugfender.d(TAG, "Performance Ping(s) registered with transaction id " + ping.getTransId());
				}

				// Marked submitted only after a successful response. On failure the pings keep
				// their recorded transaction and batch.
				tripDAO.markPendingPerfPingsAs(toSubmit, tripId, "submitted");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(
						"Failed to send ping to server with transId " + ping.getTransId()
								+ ". Logging ping for future submission to server.");
			}
		}

	}

	/**
	 * Broadcast the single ping used for updating the main UI
	 *
	 * @param pendingPing ping to report, or null to report pending pings
	 */
	protected void broadcastPing(SinglePing pendingPing) {
		// Receivers match on this action string, so it must not change on one side only.
		Intent i = new Intent("trip_in_progress_report");
		//Check for null pending pings as one of the states of broadcast is
		//to alert pending pings too.
		if (pendingPing != null) {

			SimpleDateFormat sdf = new SimpleDateFormat(
					context.getString(R.string.reportDateFormat));
			// The reported time is when this broadcast is built, not when the ping was taken.
			Date now = Calendar.getInstance().getTime();
			i.putExtra("time", sdf.format(now));
			i.putExtra("lat", pendingPing.getLatitude());
			i.putExtra("long", pendingPing.getLongitude());
			i.putExtra("accuracy", pendingPing.getHorizontalAccuracy());
		} else {
			// A null ping sends only this flag, with no time or location extras.
			i.putExtra("REPORT_INTENT_PENDING", true);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * Broadcasts a request to check for an active trip.
	 */
	protected void broadcastStopTripCheck(){
		Intent intent = new Intent("safetrx.CHECK_FOR_ACTIVE_TRIP");
		//send in a dummy PEF_PING to get things done
		String ts = "";
		intent.putExtra("safetrx.PERF_PING_TIME_EXTRA", ts);

		// The manager is looked up once here and cached. The other broadcast methods look it up on
		// every call.
		if (broadcastManager == null)
			broadcastManager = LocalBroadcastManager.getInstance(context);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Broadcasts that there are pending pings.
	 */	
	protected void broadcastPendingPing(){
		broadcastPing(null);	
	}

	/**
	 * Only the first notification code is broadcast, and nothing is sent when there are none.
	 * isTracking marks the performance path.
	 */
	protected void broadcastPingResponse(PingResponse response, String tripId, boolean isTracking){
		if (response.getNotificationCodes() != null && response.getNotificationCodes().size() > 0){
			Intent i = new Intent("safetrx.BROADCAST_NOTIFICATION_FLAG_ALPHA");
			i.putExtra("TRIP_ID_EXTRA", tripId);
			i.putExtra("safetrx.TRACKING_MODE_EXTRA", isTracking);
			i.putExtra("safetrx.BROADCAST_EXTRA_FLAG_ALPHA_CODE", (Integer) response.getNotificationCodes().get(0));
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
	}
}
