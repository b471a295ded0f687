package ie.velvinor.delphinus.domain;

import java.util.Date;

/**
 * Holder class for trip housekeeping details.
 */
public class TripHousekeepingHolder {
	/** The tripId. */
	private String tripId;
	
	/** The start date time. */
	private Date startDateTime;

	/** The _id. */
	private int _id;
	
	/** The is alert trip flag. */
	private boolean isAlertTrip;

	/**
	 * Gets the _id.
	 */
	public int get_id() {
		// Zero until set_id is called; the class has no constructor, so all fields start unset.
		return _id;
	}

	/**
	 * Sets the _id.
	 */
	public void set_id(int _id) {
		this._id = _id;
	}

	/**
	 * Checks if is alert trip.
	 */
	public boolean isAlertTrip() {
		return isAlertTrip;
	}

	/**
	 * Sets the alert trip flag
	 */
	public void setAlertTrip(boolean isAlertTrip) {
		this.isAlertTrip = isAlertTrip;
	}
	
	/**
	 * Gets the start date and time.
	 */
	public Date getStartDateTime() {
		// Returns the stored Date itself; Date is mutable, so a caller changing it also changes
		// this holder.
		return startDateTime;
	}

	/**
	 * Sets the start date and time.
	 */
	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	/**
	 * Sets the trip ID
	 */
	public void setTripId(String tripId) {
		this.tripId = tripId;
	}
	
	/**
	 * Gets the trip ID
	 */
	public String getTripId() {
		return this.tripId;
	}
}
