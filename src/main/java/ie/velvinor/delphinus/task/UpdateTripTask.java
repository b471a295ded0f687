package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.TripPoint;

/**
 * Task to handle updating current trip with new trip details
 *
 */
public class UpdateTripTask extends DelphinusRoboAsyncTask<Void> {
	
	/** 
	 * ID of active trip, unique on server 
	 */
	private final String tripId;
	
	/** 
	 * ID of active user, unique on server 
	 */	
	private final String userId;
	
	/**
	 * The adult and child counts go unchanged to both the server and the local database.
	 */
	private final int adultSouls;
	
	private final int childSouls;
	
	/** 
	 * New trip waypoint
	 */
	private final TripPoint newWaypoint;
	

	/** 
	 * New trip destination
	 */
	private final TripPoint newDestination;
	

	/** 
	 * Local database system Id of active trip 
	 */	
	private final String systemId;
	
	/** 
	 * New estimated time of trip arrival 
	 */
	private final ETA newEta;

	/**
	 * Task constructor
	 * @param systemId The database Id of the trip in the local db
	 * @param tripId The Id of the trip on the server
	 * @param userId The id of the active user on the server
	 * @param newETA The new ETA of the trip
	 * @param adultSouls The new number of adult souls in the trip
	 * @param childSouls The new number of child souls in the trip
	 * @param newDestination The new trip destination
	 * @param newWaypoint The new trip waypoint
	 * @param context The activity running the task
	 * @param command The command to execute once done
	 * @param progressDialogMessage The progress dialog message to display as we process
	 */
	public UpdateTripTask(String systemId, String tripId, String userId, ETA newETA, int adultSouls, int childSouls,
			TripPoint newDestination, TripPoint newWaypoint, Activity context, PostActionCommand command, String progressDialogMessage) {
		// Only the context goes to the base class; command and progressDialog are inherited fields
		// set here.
		super(context);
		
		this.systemId = systemId;
		this.tripId = tripId;
		this.userId = userId;
		this.newEta = newETA;
		this.adultSouls = adultSouls;
		this.childSouls = childSouls;
		this.newDestination = newDestination;
		this.newWaypoint = newWaypoint;		
		this.command = command;
		
		// The dialog message is fixed when the task is built.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(progressDialogMessage);
	}

	/**
	 * The server is updated before the local database. If the server call throws, the local trip
	 * is left unchanged and cannot run ahead of the server.
	 */
	@Override
	public Void doCall() {

		// Update trip on server
		serviceClient.updateActiveTrip(tripId, userId, adultSouls, childSouls, newDestination, newEta, newWaypoint);
		
		// Update trip on local db
		tripDAO.updateTrip(systemId, newDestination, newEta, adultSouls, childSouls, newWaypoint);
		
		return null;
		
	}
}
