/*
 * Uploads one stored performance trip point, but only if it was recorded within the last two
 * hours, then marks it submitted or flags it for later upload. The point is read by its local id.
 * If it lacks PERF_MODE it gets PERF_MODE plus any active tracking state, and it is sent alone in
 * a Ping. The point and the server response are then broadcast.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.safetrx.model.PingResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RegisterSingleTripPointTask extends PendingPingsSubmitterTask<Void> {

	private static final String TAG = RegisterSingleTripPointTask.class.getSimpleName();
	
	private String tripId;

	private final long tripPingId;

	/**
	 * Holds only the point being sent; it stays empty if the task fails before the point is added,
	 * so the catch then marks nothing.
	 */
	List<SinglePing> pings = new ArrayList<SinglePing>();

	private AppPreferences prefs = AppPreferences.getInstance(this.context);


	public RegisterSingleTripPointTask(Context context, long tripPingId, String tripId) {
		super(context);
		this.tripPingId = tripPingId;
		this.tripId = tripId;
	}
	
	@Override
	public Void doCall() {
		try {
			String transactionId = UUID.randomUUID().toString();
			
			SinglePing perfTripPoint = tripDAO.getPerfTripPoint(tripPingId);

			// only 'fresh' trip points (recorded within the last two hours) are reported
			String dateTime = perfTripPoint.getDateTime();


			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// The time is parsed in the device's default time zone; a string that cannot be parsed
			// with this pattern throws and ends in the catch.
			Date pingTime = sdf.parse(dateTime);
			// Two hours in milliseconds: 1000*60*60*2 = 7,200,000. A point stamped exactly at the
			// cutoff is not sent.
			Long cutoffTime = System.currentTimeMillis()-1000*60*60*2;

			if(pingTime.getTime()>cutoffTime) {
				Ping ping = new Ping(tripId, transactionId);

				PingStateDecorator decorator = PingStateDecorator.getPendingInstance(perfTripPoint);
				if ((perfTripPoint.getPingState() & PingStateDecorator.PERF_MODE) != PingStateDecorator.PERF_MODE) {
					decorator.decorate(PingStateDecorator.PERF_MODE);
					if (prefs.hasActiveEmergencyTrip()) {
						decorator.decorate(PingStateDecorator.EMERGENCY_TRACKING);
					} else if (prefs.hasActiveAssistanceTrip()) {
						decorator.decorate(PingStateDecorator.ASSISTANCE_TRACKING);
					}
				}

				ping.setClientVersion(DelphinusApplication.getVersionName());
				pings.clear();
				pings.add(perfTripPoint);
				ping.addPings(pings);

				Bugfender.d(TAG, "Submitting ping to server: " + ping.toString());
				PingResponse response = serviceClient.ping(ping);
				// Status 202 or 205 triggers a stop-trip check broadcast before the ping and
				// response broadcasts.
				if (response.getStatusCode().equals("202") || response.getStatusCode().equals("205")) {
					broadcastStopTripCheck();
				}
				broadcastPing(perfTripPoint);
				broadcastPingResponse(response, tripId, false);

				tripDAO.markPendingPerfPingsAs(pings, tripId, "submitted");
			}

		} catch (Exception e) {
			Bugfender.e(TAG, "Failed to send pings to server. " + e.getMessage());
			Log.e(TAG, "Failed to send ping to server. ", e);
			// Any failure, such as a parse error or a failed upload, flags the collected points
			// for upload once connected.
			tripDAO.markPendingPerfPingsAs(pings, tripId, "upload_on_connected");

		}
		return null;
	}
	
}
