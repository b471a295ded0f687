/*
 * Builds one location ping, tags its state from the tripMode bitmask and an optional call type,
 * and sends it to the server at once. The ping is stored locally whether or not sending works. The
 * ALERT_MODE bit decides where the trip id comes from, which local log is used and whether
 * flag-alpha state is added. Without that bit the ping is a performance ping, and its emergency or
 * assistance tracking state is also written to AppPreferences. The checks below read the
 * SinglePing's ping state after decorating, so decorate calls change it, and build produces the
 * trip point that is sent.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.location.Location;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.net.ServiceException;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.safetrx.utils.SMSClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RegisterOneTimePingTask extends DelphinusRoboAsyncTask<Void> {
	
	private static final String TAG = RegisterOneTimePingTask.class.getSimpleName();

	/**
	 * Sentinel meaning no call type was given; doCall then skips call-type decoration and the
	 * call-based tracking switches.
	 */
	private static int INVALID_CALL_TYPE = -9999;
	private final Location location;
	private final int tripMode;
	private AppPreferences prefs = AppPreferences.getInstance(context);

	private final int callType;

	protected SMSClient smsClient;




	/**
	 * This is the only constructor that sets smsClient; the command constructor leaves it unset.
	 */
	public RegisterOneTimePingTask(Context context, Location location, int tripMode, int callType)
	{
		super(context);
		this.location = location;
		this.tripMode = tripMode;
		this.callType = callType;
		smsClient = SMSClient.getInstance(getContext());
	}

	/**
	 * Passes the command to the base task and uses no call type.
	 */
	public RegisterOneTimePingTask(Context context, Location location, int tripMode, PostActionCommand command)
	{
		super(context, command);
		this.location = location;
		this.tripMode = tripMode;
		this.callType = INVALID_CALL_TYPE;
	}

	public RegisterOneTimePingTask(Context context, Location location, int tripMode)
	{
		this(context, location, tripMode, INVALID_CALL_TYPE);
	}
	
	@Override
	public Void doCall()
	{
		String tripId;

		// With no matching trip the ping is still built and sent, with a null trip id.
		if ((tripMode & PingStateDecorator.ALERT_MODE) == PingStateDecorator.ALERT_MODE) {
			TripState trip = tripDAO.getActiveOrPendingTrip();
			if (trip != null) {
				tripId = trip.getTripId();
			} else {
				tripId = null;
			}
		} else {
			PerformanceTrip trip = tripDAO.getActivePerformanceTrip();
			if (trip != null) {
				tripId = trip.getTripId();
			} else {
				tripId = null;
			}
		}

		// The same transaction id goes on the ping and on the local log entries, which links the
		// server upload to the stored record.
		String transactionId = UUID.randomUUID().toString();
		float batteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(getContext());
		int lastRecordingInterval = DelphinusApplication.getInstance(context).getTrackModeRecordingInterval();

		SinglePing singlePing = new SinglePing(location, tripId, batteryLevel, transactionId, getNetworkName(), getSignalStrength(), lastRecordingInterval);
		PingStateDecorator decorator = PingStateDecorator.getInstance(context, singlePing);

		// The call type is decorated first. With tripMode 6666, an assistance or emergency call,
		// with or without LAND_CALL added, also gets the matching tracking flag.
		if(INVALID_CALL_TYPE!=callType) {
			decorator.decorate(callType);

			// tracking mode
			if(tripMode == 6666) {
				if(callType==PingStateDecorator.ASSISTANCE_CALL || callType==PingStateDecorator.ASSISTANCE_CALL+PingStateDecorator.LAND_CALL) {
					decorator.decorate(PingStateDecorator.ASSISTANCE_TRACKING);
				} else if(callType==PingStateDecorator.EMERGENCY_CALL || callType==PingStateDecorator.EMERGENCY_CALL+PingStateDecorator.LAND_CALL) {
					decorator.decorate(PingStateDecorator.EMERGENCY_TRACKING);
				}

			}
		}

		// Apart from the ALERT_MODE bit test, the modes below are compared with ==, so a mode with
		// any extra bit falls to the final branch. Lower is checked before raise, so it wins when
		// both flag-alpha bits are set.
		if ((tripMode & PingStateDecorator.ALERT_MODE) == PingStateDecorator.ALERT_MODE) {
			decorator.decorate(PingStateDecorator.ALERT_MODE);
			if ((tripMode & PingStateDecorator.LOWER_FLAG_ALPHA) == PingStateDecorator.LOWER_FLAG_ALPHA) {
				decorator.decorate(PingStateDecorator.LOWER_FLAG_ALPHA);
			} else if ((tripMode & PingStateDecorator.RAISE_FLAG_ALPHA) == PingStateDecorator.RAISE_FLAG_ALPHA) {
				decorator.decorate(PingStateDecorator.RAISE_FLAG_ALPHA);
				decorator.decorate(PingStateDecorator.FLAG_ALPHA_ACTIVE);
			}

		} else if(tripMode == (PingStateDecorator.PERF_MODE
							   + PingStateDecorator.EMERGENCY_TRACKING
							   + PingStateDecorator.ASSISTANCE_TRACKING)) {

			// Cancels whichever tracking trip is active, checking emergency first; with neither
			// active, no state is added here, not even PERF_MODE.
			if(prefs.hasActiveEmergencyTrip()) {

				decorator.decorate(PingStateDecorator.PERF_MODE);
				decorator.decorate(PingStateDecorator.EMERGENCY_CANCEL);

			} else if(prefs.hasActiveAssistanceTrip()) {

				decorator.decorate(PingStateDecorator.PERF_MODE);
				decorator.decorate(PingStateDecorator.ASSISTANCE_CANCEL);
			}

		} else if (tripMode == (PingStateDecorator.PERF_MODE
								+PingStateDecorator.ASSISTANCE_CALL
								+PingStateDecorator.ASSISTANCE_TRACKING)) {

			// Starting assistance tracking clears the emergency flag in preferences, so only one
			// kind of tracking is recorded as active.
			decorator.decorate(PingStateDecorator.ASSISTANCE_TRACKING);
			decorator.decorate(PingStateDecorator.ASSISTANCE_CALL);
			decorator.decorate(PingStateDecorator.PERF_MODE);
			prefs.setEmergencyTrackingStatus(false);
			prefs.setAssistanceTrackingStatus(true);

		} else if(tripMode == (PingStateDecorator.PERF_MODE
							   +PingStateDecorator.EMERGENCY_CALL
							   +PingStateDecorator.EMERGENCY_TRACKING)) {

			// Mirror of the assistance case: emergency tracking is set and the assistance flag
			// cleared.
			decorator.decorate(PingStateDecorator.EMERGENCY_TRACKING);
			decorator.decorate(PingStateDecorator.EMERGENCY_CALL);
			decorator.decorate(PingStateDecorator.PERF_MODE);
			prefs.setEmergencyTrackingStatus(true);
			prefs.setAssistanceTrackingStatus(false);


		} else {
			// Only a call type can trigger the switches below: an assistance call during an
			// emergency trip moves tracking to assistance, and an emergency call during an
			// assistance trip moves it to emergency.
			decorator.decorate(PingStateDecorator.PERF_MODE);

			// if state already set to emergency,
			// but still has other types
			// should be tracking ping
			// so we can register changes in state

			if(prefs.hasActiveEmergencyTrip() && callType!=INVALID_CALL_TYPE) {

				// Assistance call initiated
				if(singlePing.getPingState()==(PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL)
					|| singlePing.getPingState()		==(PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL+PingStateDecorator.LAND_CALL))
				{
					decorator.decorate(PingStateDecorator.ASSISTANCE_TRACKING);
					prefs.setEmergencyTrackingStatus(false);
					prefs.setAssistanceTrackingStatus(true);

				} else if(singlePing.getPingState()==(PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL)
						|| singlePing.getPingState()		==(PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL+PingStateDecorator.LAND_CALL))
				{

				} else {

				}

			} else if(prefs.hasActiveAssistanceTrip() && callType!=INVALID_CALL_TYPE)
			{
				// if previously assistance trip, but now initiate emergency call
				// assistance trip has been cancelled
				// Only this call type updates state for tracking call, and removes assistance
				if(singlePing.getPingState()!=(PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL)
				  &&  singlePing.getPingState()!=(PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL+PingStateDecorator.LAND_CALL)
				  &&  (singlePing.getPingState()==(PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL)
				  	   || singlePing.getPingState()==(PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL+PingStateDecorator.LAND_CALL) ))
				{
					decorator.decorate(PingStateDecorator.EMERGENCY_TRACKING);
					prefs.setEmergencyTrackingStatus(true);
					prefs.setAssistanceTrackingStatus(false);
				}
			}

		}




		// The ping carries exactly one trip point, built from the decorated state.
		Ping ping = new Ping(tripId, transactionId);
		ping.setClientVersion(DelphinusApplication.getVersionName());
		ping.setTripPoints(Arrays.asList(new TripPoint(decorator.build())));

		Bugfender.d(TAG, "Registering one time ping: " + ping.toString());

		singlePing.getDateTime();
		// Only ServiceException is handled here; any other exception from the upload or from local
		// logging leaves the task.
		try {
			serviceClient.ping(ping);
			List<SinglePing> pings = new ArrayList<SinglePing>(1);
			// After upload, an alert ping is logged against the active or pending trip and marked
			// submitted. A performance ping is logged and marked submitted by its transaction id.
			if((tripMode & PingStateDecorator.ALERT_MODE) == PingStateDecorator.ALERT_MODE) {

				TripState activeTrip = tripDAO.getActiveOrPendingTrip();

				tripDAO.logPing(activeTrip, singlePing, transactionId);
				pings.add(singlePing);
				tripDAO.updatePendingPingsToSubmitted(pings, tripId);

			} else {

				tripDAO.logPerfPing(singlePing, transactionId);
				pings.add(singlePing);
				tripDAO.markPerfPingAs(transactionId, "submitted");

			}

			Bugfender.d(TAG, "Successfully registered one time ping: " + ping.toString());
		} catch (ServiceException e) {
			Bugfender.d(TAG, "Failed to register one time ping: " + ping.toString());
			// On failure the ping is still logged so it can be sent later, but it is not marked
			// submitted.
			if ((tripMode & PingStateDecorator.ALERT_MODE) == PingStateDecorator.ALERT_MODE) {
				TripState activeTrip = tripDAO.getActiveOrPendingTrip();
				tripDAO.logPing(activeTrip, singlePing, transactionId);
			} else {

				// emergency and assistance pings are queued for priority upload once connected
				if(prefs.hasActiveAssistanceTrip()
				   || prefs.hasActiveEmergencyTrip()
				   || singlePing.getPingState()==PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL
				   || singlePing.getPingState()==PingStateDecorator.PERF_MODE+PingStateDecorator.EMERGENCY_CALL+PingStateDecorator.LAND_CALL
				   || singlePing.getPingState()==PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL
				   || singlePing.getPingState()==PingStateDecorator.PERF_MODE+PingStateDecorator.ASSISTANCE_CALL+PingStateDecorator.LAND_CALL
				  ) {
					// ResubmitFailedTripPointsTask looks for this status so it can send these
					// pings ahead of other failed ones.
					singlePing.setStatus("upload_emergency_on_connected");
				}
				tripDAO.logPerfPing(singlePing, transactionId);
			}
		}

		return null;
	}


}
