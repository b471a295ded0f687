/*
 * Pushes locally queued trip data to the server in four ordered phases. First, a pending trip is
 * created on the server, marked active locally under the returned id and announced by a
 * tripActivated local broadcast. Next, the active trip's pending pings are sent, so a trip
 * activated in the first phase has its pings sent in the same run. Then performance pings recorded
 * after the performance trip started are sent. Last, a trip pending close is ended on the server
 * and locally. Failures in the last three phases are caught and logged, but a failure while
 * creating the pending trip leaves doCall and skips everything after it.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import safetrx.R;

/**
 * Commits outstanding trip data to the server: pending trips, pending pings
 * of the active trip, pending performance pings and trips pending close.
 */
public class CommitPendingTripDataTask extends PendingPingsSubmitterTask<Void> {

	private final User user;

	public CommitPendingTripDataTask(Context context, PostActionCommand<Void> command, User user) {
		super(context);
		this.command = command;
		this.user = user;
	}

	@Override
	public Void doCall() {
		Bugfender.d(TAG,"Committing pending delphinus transactions. Locking data access.");
		Trip pendingTrip = tripDAO.getPendingTrip();
		String tripId = null;
		if(pendingTrip != null) {
			if (pendingTrip != null) {
				// The local row id is read before set_id(null) clears it, because markTripAsActive
				// needs it to find the row again after the server call.
				long pendingTripSystemId = Long.parseLong(pendingTrip.get_id());
				Bugfender.d(TAG, "Pending trip found. Starting to server.");
				pendingTrip.setClientVersion(DelphinusApplication.getVersionName());
				pendingTrip.setSmsOffered(null);
				pendingTrip.set_id(null);
				translateTripTypeToEnglish(pendingTrip);
				CreateTripResponse ctr = serviceClient.createTrip(pendingTrip);
				tripId = ctr.getTripId();
				user.setCredit(ctr.getBalance());
				Bugfender.d(TAG, "Trip successfully started on server. Trip id " + tripId);
				// Reached only if createTrip returned without throwing; links the local row to the
				// server trip id.
				tripDAO.markTripAsActive(tripId, pendingTripSystemId);
				Bugfender.d(TAG, "Pending Trip successfully marked as active. Trip id " + tripId);
			}
			// Sent after the trip is marked active and carries the server trip id.
			Intent i = new Intent("tripActivated");
			i.putExtra("tripId", tripId);
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
		}

		Trip activeTrip = tripDAO.getActiveTrip();

		if(activeTrip!=null) {
			Bugfender.d(TAG,"Active trip found. Committing pending ping information. Trip Id: "+activeTrip.getTripId());

			try {
				String jobId = UUID.randomUUID().toString();
				submitPendingPingsToServer(activeTrip,jobId);

			}catch(Exception e) {
				Bugfender.w(TAG,"Failed to submit pending pings to server. Cause: "+e.getMessage());
			}

		} else {
			Bugfender.d(TAG,"No active trip found when trying to commit pending data.");
		}

		PerformanceTrip perfTrip = tripDAO.getActivePerformanceTrip();
		if(perfTrip!=null){
            List<SinglePing> pendingPerfPings = tripDAO.getAllPendingTransmissionPerfPings(perfTrip.get_id());
		    //Only submit pings taken after the current perf trip started
            List<SinglePing> pingsToSubmit = new ArrayList<SinglePing>();
            long perfTripStartTime = perfTrip.getStartTime();
            for(int ii=0;ii<pendingPerfPings.size();ii++){
                SinglePing aPing = pendingPerfPings.get(ii);

                String sobj =  aPing.getDateTime();
                // Parses day/month/year with a 24-hour clock in the device's default time zone. A
                // string that fails to parse leaves date null, and that ping is skipped.
                SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date=null;
                try {
                    date = sdf.parse(sobj);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The comparison is strict, so a ping stamped exactly at the start time is not
                // sent.
                if(date != null && date.getTime()>perfTripStartTime){
                    pingsToSubmit.add(aPing);
                }
            }

            if(pendingPerfPings !=null){
                try {
                    submitPendingPerformanceSafetyPingsToServer(perfTrip.getTripId(), pingsToSubmit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

		Trip pendingCloseTrip = tripDAO.getPendingCloseTrip();
		if(pendingCloseTrip != null) {
			Bugfender.d(TAG,"Pending close trip found. Trip id: "+pendingCloseTrip.getTripId());

			try {
				String jobId = UUID.randomUUID().toString();

				// Pings and the close can only be sent for a trip with a server id; for a trip
				// without one, its id-less pings are marked orphaned instead.
				if(pendingCloseTrip.getTripId()!=null) {
					//a) Submit the pending pings of the trip
					submitPendingPingsToServer(pendingCloseTrip,jobId);
					//b) Push the trip close to the server
					Bugfender.d(TAG,"Closing pending trip with trip id: "+pendingCloseTrip.getTripId());
					serviceClient.endTrip(pendingCloseTrip.getTripId(),pendingCloseTrip.getUserId());
					Bugfender.d(TAG,"Pending close trip successfully closed on server.");
				} else {
					//Pings without a trip id cannot be sent to the server, so they are orphaned
					tripDAO.markNullTripIdPingsAsOrphaned();
				}
				// Runs in either branch, but only if nothing above threw; an exception leaves the
				// trip pending close, so a later run retries it.
				tripDAO.endTripBySystemId(Long.parseLong(pendingCloseTrip.get_id()));

				Bugfender.d(TAG,"Pending close trip successfully closed on local database.");
			} catch (Exception e) {
				e.printStackTrace();
				Bugfender.w(TAG,"Failed to submit pending pings to server. Cause: "+e.getMessage());
			}

		} else {
			Bugfender.d(TAG,"No pending close trip found during commit pending data task.");
		}

		return null;
	}

	private void translateTripTypeToEnglish(Trip pendingTrip) {
		// tripTypes and defaultTripTypes are parallel arrays, and the index of the first matching
		// displayed name picks the default name; with no match the type stays unchanged.
		String[] tripTypes = context.getResources().getStringArray(R.array.tripTypes);
		String[] defaultTripTypes = context.getResources().getStringArray(R.array.defaultTripTypes);

		for(int ii=0;ii<tripTypes.length;ii++) {

			if (tripTypes[ii].equals(pendingTrip.getType())) {
				pendingTrip.setType(defaultTripTypes[ii]);
				break;
			}
		}
	}
}
