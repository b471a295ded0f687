package ie.velvinor.delphinus.domain;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;

/**
 * The Class SinglePing.
 */
public class SinglePing implements Transactionable {
	/** The distance from last ping. */
	private float distanceFromLastPing;
	
	/** The _id. */
	private long _id;
	
	/** The cumulative distance. */
	private float cumulativeDistance;
	
	/** The trip id. */
	private String tripId;
	
	/** The latitude. */
	private String latitude;
	
	/** The longitude. */
	private String longitude;
	
	/** The latitude double. */
	private double latitudeDouble;
	
	/** The longitude double. */
	private double longitudeDouble;
	
	/** The date time. */
	private String dateTime;
	
	/** The source. */
	private String source;
	
	/** The battery level. */
	private String batteryLevel;
	
	/** The transmission status. */
	private String transmissionStatus;
	
	/** The status. */
	private String status;
	
	/** The heading. */
	private String heading;
	
	/** The horizontal accuracy. */
	private String horizontalAccuracy;
	
	/** The speed. */
	private String speed;
	
	/** The operator. */
	private String operator;
	
	/** The vertical accuracy. */
	private String vericalAccuracy;
	
	/** The average speed. */
	private String averageSpeed;
	
	/** The initial bearing. */
	private float initialBearing;
	
	/** The final bearing. */
	private float finalBearing;
	
	/** The is fastest. */
	private int isFastest;
	
	/** The time. */
	private long time;
	
	/** The trans id. */
	private String transId;
	
	/** The signal. */
	private String signal;
	
	/** The time since last ping. */
	private long timeSinceLastPing;
	
	/** The ping state. */
	private int pingState;
	
	/** The ping time. */
	private String pingTime;
	
	/** The batch id. */
	private String batchId;
	
	/** The Current recording interval. **/
	private int recordingInterval;

	
	/**
	 * Instantiates a new single ping.
	 *
	 * @param location the location
	 * @param tripId the trip id
	 * @param batteryLevel the battery level
	 * @param transId the trans id
	 * @param operator the operator
	 * @param signal the signal
	 * @param averageInterval the recording interval
	 */
	public SinglePing(Location location, String tripId, float batteryLevel, String transId, String operator, int signal, int averageInterval) {
		super();
		// A null location leaves latitude, longitude, source, accuracy, heading and speed null,
		// and both double coordinates at 0.0.
		this.tripId = tripId;
		if (location != null) {
			// Coordinates are kept twice, as text and as double, for example 53.35 and "53.35".
			// The setters do not keep the two forms in step, so a caller changing one must change
			// the other itself.
			this.latitude = String.valueOf(location.getLatitude());
			this.longitude = String.valueOf(location.getLongitude());
			this.latitudeDouble = location.getLatitude();
			this.longitudeDouble = location.getLongitude();
			// dateTime is the time of the location fix, which can be earlier than the moment the
			// ping is built; pingTime records the build time.
			this.dateTime = DateTimeFormatter.formatDate(new Date(location.getTime()));
			// Provider name as reported by the location, for example "gps" or "network".
			this.source = location.getProvider();
			// Accuracy, bearing and speed stay null when the fix does not report them. Null
			// therefore means "not reported", which is different from "0.0".
			if (location.hasAccuracy()) {
				this.horizontalAccuracy = String.valueOf(location.getAccuracy());
			}

			if (location.hasBearing()) {
				this.heading = String.valueOf(location.getBearing());
			}

			if (location.hasSpeed()) {
				this.speed = String.valueOf(location.getSpeed());
			}
		} else {
			// Without a location, the date falls back to the current time.
			this.dateTime = DateTimeFormatter.formatNow();
		}
		// pingTime is always the current time, whether or not a location was given.
		this.pingTime = DateTimeFormatter.formatNow();
		// The float is stored as its decimal text, for example 0.85f becomes "0.85" and 85f
		// becomes "85.0".
		this.batteryLevel = String.valueOf(batteryLevel);
		// Every ping built from this constructor starts as "pending"; the no-argument constructor
		// leaves status null.
		this.status = "pending";
		this.transId = transId;
		this.operator = operator;
		// Signal is stored as text, for example -1 becomes "-1".
		this.signal = String.valueOf(signal);
		// The averageInterval argument is kept as recordingInterval.
		this.recordingInterval = averageInterval;
	}
	
	/**
	 * Instantiates a new single ping.
	 */
	public SinglePing() {
		// Leaves every field null or zero, including status, dateTime and pingTime.
		super();
	}

	/**
	 * Gets the trip id.
	 *
	 * @return the tripId
	 */
	public String getTripId() {
		return tripId;
	}

	/**
	 * Sets the trip id.
	 *
	 * @param tripId the tripId to set
	 */
	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	/**
	 * Gets the latitude.
	 *
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * Sets the latitude.
	 *
	 * @param latitude the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * Gets the longitude.
	 *
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * Sets the longitude.
	 *
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * Gets the date time.
	 *
	 * @return the dateTime
	 */
	public String getDateTime() {
		return dateTime;
	}

	/**
	 * Sets the date time.
	 *
	 * @param dateTime the dateTime to set
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * Gets the trans id.
	 *
	 * @return the transId
	 */
	@Override
	public String getTransId() {
		return transId;
	}

	/**
	 * Sets the trans id.
	 *
	 * @param transId the transId to set
	 */
	@Override
	public void setTransId(String transId) {
		this.transId = transId;
	}

	/**
	 * Gets the battery level.
	 *
	 * @return the batteryLevel
	 */
	public String getBatteryLevel() {
		return batteryLevel;
	}
	
	/**
	 * Sets the battery level.
	 *
	 * @param batteryLevel the batteryLevel to set
	 */
	public void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets the _id.
	 *
	 * @return the _id
	 */
	public long get_id() {
		// Zero until set_id is called.
		return _id;
	}

	/**
	 * Sets the _id.
	 *
	 * @param _id the _id to set
	 */
	public void set_id(long _id) {
		this._id = _id;
	}

	/**
	 * Gets the heading.
	 *
	 * @return the heading
	 */
	public String getHeading() {
		return heading;
	}

	/**
	 * Sets the heading.
	 *
	 * @param heading the heading to set
	 */
	public void setHeading(String heading) {
		this.heading = heading;
	}

	/**
	 * Gets the horizontal accuracy.
	 *
	 * @return the horizontalAccuracy
	 */
	public String getHorizontalAccuracy() {
		return horizontalAccuracy;
	}

	/**
	 * Sets the horizontal accuracy.
	 *
	 * @param horizontalAccuracy the horizontalAccuracy to set
	 */
	public void setHorizontalAccuracy(String horizontalAccuracy) {
		this.horizontalAccuracy = horizontalAccuracy;
	}

	/**
	 * Gets the operator.
	 *
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * Sets the operator.
	 *
	 * @param operator the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * Gets the signal.
	 *
	 * @return the signal
	 */
	public String getSignal() {
		return signal;
	}

	/**
	 * Sets the signal.
	 *
	 * @param signal the signal to set
	 */
	public void setSignal(String signal) {
		this.signal = signal;
	}

	/**
	 * Gets the speed.
	 *
	 * @return the speed
	 */
	public String getSpeed() {
		return speed;
	}

	/**
	 * Sets the speed.
	 *
	 * @param speed the speed to set
	 */
	public void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 * Gets the veritcal accuracy.
	 *
	 * @return the vericalAccuracy
	 */
	public String getVericalAccuracy() {
		return vericalAccuracy;
	}

	/**
	 * Sets the vericial accuracy.
	 *
	 * @param vericalAccuracy the vericalAccuracy to set
	 */
	public void setVericalAccuracy(String vericalAccuracy) {
		this.vericalAccuracy = vericalAccuracy;
	}

	/**
	 * Gets the average speed.
	 *
	 * @return the averageSpeed
	 */
	public String getAverageSpeed() {
		return averageSpeed;
	}

	/**
	 * Sets the average speed.
	 *
	 * @param averageSpeed the averageSpeed to set
	 */
	public void setAverageSpeed(String averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	
	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Sets the source.
	 *
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Sets the final bearing.
	 *
	 * @param finalBearing the finalBearing to set
	 */
	public void setFinalBearing(float finalBearing) {
		this.finalBearing = finalBearing;
	}

	/**
	 * Gets the final bearing.
	 *
	 * @return the finalBearing
	 */
	public float getFinalBearing() {
		return finalBearing;
	}

	/**
	 * Sets the checks if is fastest.
	 *
	 * @param isFastest the isFastest to set
	 */
	public void setIsFastest(int isFastest) {
		this.isFastest = isFastest;
	}

	/**
	 * Gets the checks if is fastest.
	 *
	 * @return the isFastest
	 */
	public int getIsFastest() {
		return isFastest;
	}

	/**
	 * Gets the batch id.
	 *
	 * @return the batch id
	 */
	@Override
	public String getBatchId() {
		return batchId;
	}

	/**
	 * Sets the batch id.
	 *
	 * @param batchId the new batch id
	 */
	@Override
	public void setBatchId(String batchId) {
		this.batchId = batchId;		
	}
	
	/**
	 * To lat lng.
	 *
	 * @return the lat lng
	 */
	public LatLng toLatLng() {
		// Builds the point from the String coordinates, not the double ones, so setLatitudeDouble
		// and setLongitudeDouble have no effect here. Double.parseDouble throws
		// NullPointerException when a coordinate is null, as after a null location or the
		// no-argument constructor, and NumberFormatException for non-numeric text.
		return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
	}

	/**
	 * Sets the time.
	 *
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Sets the latitude double.
	 *
	 * @param latitude the latitudeDouble to set
	 */
	public void setLatitudeDouble(double latitude) {
		this.latitudeDouble = latitude;
	}

	/**
	 * Gets the latitude double.
	 *
	 * @return the latitudeDouble
	 */
	public double getLatitudeDouble() {
		return latitudeDouble;
	}

	/**
	 * Sets the longitude double.
	 *
	 * @param longitudeDouble the longitudeDouble to set
	 */
	public void setLongitudeDouble(double longitudeDouble) {
		this.longitudeDouble = longitudeDouble;
	}

	/**
	 * Gets the longitude double.
	 *
	 * @return the longitudeDouble
	 */
	public double getLongitudeDouble() {
		return longitudeDouble;
	}

	/**
	 * Sets the distance from last ping.
	 *
	 * @param distanceFromLastPing the distanceFromLastPing to set
	 */
	public void setDistanceFromLastPing(float distanceFromLastPing) {
		this.distanceFromLastPing = distanceFromLastPing;
	}

	/**
	 * Gets the distance from last ping.
	 *
	 * @return the distanceFromLastPing
	 */
	public float getDistanceFromLastPing() {
		return distanceFromLastPing;
	}

	/**
	 * Sets the time since last ping.
	 *
	 * @param timeSinceLastPing the timeSinceLastPing to set
	 */
	public void setTimeSinceLastPing(long timeSinceLastPing) {
		this.timeSinceLastPing = timeSinceLastPing;
	}

	/**
	 * Gets the time since last ping.
	 *
	 * @return the timeSinceLastPing
	 */
	public long getTimeSinceLastPing() {
		return timeSinceLastPing;
	}

	/**
	 * Gets the ping state.
	 *
	 * @return the pingState
	 */
	public int getPingState() {
		return pingState;
	}

	/**
	 * Sets the ping state.
	 *
	 * @param pingState the pingState to set
	 */
	public void setPingState(int pingState) {
		this.pingState = pingState;
	}

	/**
	 * Gets the ping time.
	 *
	 * @return the pingTime
	 */
	public String getPingTime() {
		return pingTime;
	}

	/**
	 * Sets the ping time.
	 *
	 * @param pingTime the pingTime to set
	 */
	public void setPingTime(String pingTime) {
		this.pingTime = pingTime;
	}
	
	/**
	 * Sets the recording interval.
	 *
	 * @param interval the recordingInterval to set
	 */
	public void setRecordingInterval(int interval) {
		this.recordingInterval = interval;
	}
	
	/**
	 * Gets the recording interval.
	 */
	public int getRecordingInterval() {
		return recordingInterval;
	}
	
	/**
	 * Sets the cumulative distance.
	 *
	 * @param cumulativeDistance the cumulativeDistance to set
	 */
	public void setCumulativeDistance(float cumulativeDistance) {
		this.cumulativeDistance = cumulativeDistance;
	}
	
	/**
	 * Gets the cumulative distance.
	 *
	 * @return the cumulativeDistance
	 */
	public float getCumulativeDistance() {
		return cumulativeDistance;
	}
	
	/**
	 * Sets the initial bearing.
	 *
	 * @param intialBearing the initialBearing to set
	 */
	public void setInitialBearing(float intialBearing) {
		this.initialBearing = intialBearing;
	}
	
	/**
	 * Gets the initial bearing.
	 *
	 * @return the initialBearing
	 */
	public float getInitialBearing() {
		return initialBearing;
	}
	
	/**
	 * Sets the transmission status code.
	 *
	 * @param status the transmission status
	 */
	public void setTransmissionStatus(String status) {
		this.transmissionStatus = status;
	}
	
	/**
	 * transmissionStatus is a separate field from status; neither setter changes the other.
	 */
	public String getTransmissionStatus() {
		return transmissionStatus;
	}
	

	@Override
	public String toString() {
		// Lists only SinglePing fields, so a SinglePhotoPing printed this way shows none of its
		// photo or sensor fields.
		return "SinglePing{" +
				"_id=" + _id +
				", tripId='" + tripId + '\'' +
				", latitude='" + latitude + '\'' +
				", longitude='" + longitude + '\'' +
				", dateTime='" + dateTime + '\'' +
				", batteryLevel='" + batteryLevel + '\'' +
				", transId='" + transId + '\'' +
				", status='" + status + '\'' +
				", heading='" + heading + '\'' +
				", horizontalAccuracy='" + horizontalAccuracy + '\'' +
				", operator='" + operator + '\'' +
				", signal='" + signal + '\'' +
				", speed='" + speed + '\'' +
				", vericalAccuracy='" + vericalAccuracy + '\'' +
				", source='" + source + '\'' +
				", averageSpeed='" + averageSpeed + '\'' +
				", finalBearing=" + finalBearing +
				", isFastest=" + isFastest +
				", time=" + time +
				", latitudeDouble=" + latitudeDouble +
				", longitudeDouble=" + longitudeDouble +
				", distanceFromLastPing=" + distanceFromLastPing +
				", timeSinceLastPing=" + timeSinceLastPing +
				", pingState=" + pingState +
				", pingTime='" + pingTime + '\'' +
				", recordingInterval=" + recordingInterval +
				", batchId='" + batchId + '\'' +
				", cumulativeDistance=" + cumulativeDistance +
				", initialBearing=" + initialBearing +
				", transmissionStatus='" + transmissionStatus + '\'' +
				'}';
	}
}
