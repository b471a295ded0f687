package ie.velvinor.delphinus.domain;

import android.location.Location;

import ie.velvinor.delphinus.listeners.DelphinusSensorStateListener;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;

/**
 * A ping carrying photo and sensor details.
 */
public class SinglePhotoPing extends SinglePing {
	
	/**
	 * These sensor fields are filled once, in the full constructor, from the static fields of
	 * DelphinusSensorStateListener. Later changes to those statics do not reach an existing ping,
	 * because only the String reference held at that moment is kept.
	 */
	private String tiltPitch;
	private String tiltRoll;
	private String tiltYaw;
	private String temperature;
	private String barometricPressure;
	private String humidity;
	private String comment;
	private String incidentType;
	private String photoId;
	private String filePath;
	private String locationDateTime;
	private String mediaDateTime;
	private String clientVersion;
	
	/**
	 * Instantiates a new single photo ping.
	 *
	 * @param location the location
	 * @param tripId the trip id
	 * @param batteryLevel the battery level
	 * @param operator the operator
	 * @param transId the trans id
	 * @param signal the signal
	 * @param comment the incident type
	 * @param clientVersion the client version
	 * @param mediaDateTime the media date time
	 * @param averageInterval the recording interval
	 */
	public SinglePhotoPing(Location location, String tripId, float batteryLevel, String operator, String transId, int signal, String comment, String clientVersion, String mediaDateTime, int averageInterval) {
		// This constructor takes operator before transId, but the superclass takes transId before
		// operator, so the two are passed to super in swapped order. Keep this order if either
		// signature changes.
		super(location, tripId, batteryLevel, transId, operator, signal, averageInterval);
		this.clientVersion = clientVersion;
		// Sensor readings are captured at construction time, not at the time the photo was taken.
		// Each reading may be null if the listener has not reported one yet.
		this.tiltPitch = DelphinusSensorStateListener.pitch;
		this.tiltRoll = DelphinusSensorStateListener.roll;
		this.tiltYaw = DelphinusSensorStateListener.yaw;
		this.temperature = DelphinusSensorStateListener.temperature;
		this.barometricPressure = DelphinusSensorStateListener.pressure;
		this.humidity = DelphinusSensorStateListener.humidity;
		// The comment argument is stored as incidentType. The comment field stays null until
		// setComment is called.
		this.incidentType = comment;
		// locationDateTime is filled only from a non-null location; otherwise it stays null.
		if (location != null) {
			this.locationDateTime = DateTimeFormatter.formatDate(new Date(location.getTime()));	
		}
		this.mediaDateTime = mediaDateTime;
		// This replaces the dateTime worked out by the superclass. With a null location, dateTime
		// ends up null instead of the current time set by the superclass.
		this.setDateTime(locationDateTime);
	}
	
	/**
	 * Instantiates a new single photo ping.
	 */
	public SinglePhotoPing() {
		// Leaves every field null or zero; no sensor values are captured and no times are set.
		super();
	}

	/**
	 * Gets the tilt pitch.
	 *
	 * @return the tiltPitch
	 */
	public String getTiltPitch() {
		return tiltPitch;
	}

	/**
	 * Sets the tilt pitch.
	 *
	 * @param tiltPitch the tiltPitch to set
	 */
	public void setTiltPitch(String tiltPitch) {
		this.tiltPitch = tiltPitch;
	}

	/**
	 * Gets the tilt roll.
	 *
	 * @return the tiltRoll
	 */
	public String getTiltRoll() {
		return tiltRoll;
	}

	/**
	 * Sets the tilt roll.
	 *
	 * @param tiltRoll the tiltRoll to set
	 */
	public void setTiltRoll(String tiltRoll) {
		this.tiltRoll = tiltRoll;
	}

	/**
	 * Gets the tilt yaw.
	 *
	 * @return the tiltYaw
	 */
	public String getTiltYaw() {
		return tiltYaw;
	}

	/**
	 * Sets the tilt yaw.
	 *
	 * @param tiltYaw the tiltYaw to set
	 */
	public void setTiltYaw(String tiltYaw) {
		this.tiltYaw = tiltYaw;
	}

	/**
	 * Gets the temperature.
	 *
	 * @return the temperature
	 */
	public String getTemperature() {
		return temperature;
	}

	/**
	 * Sets the temperature.
	 *
	 * @param temperature the temperature to set
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	/**
	 * Gets the barometric pressure.
	 *
	 * @return the barometricPressure
	 */
	public String getBarometricPressure() {
		return barometricPressure;
	}

	/**
	 * Sets the barometric pressure.
	 *
	 * @param barometricPressure the barometricPressure to set
	 */
	public void setBarometricPressure(String barometricPressure) {
		this.barometricPressure = barometricPressure;
	}

	/**
	 * Gets the humidity.
	 *
	 * @return the humidity
	 */
	public String getHumidity() {
		return humidity;
	}

	/**
	 * Sets the humidity.
	 *
	 * @param humidity the humidity to set
	 */
	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}
	
	/**
	 * Gets the comment.
	 *
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the comment.
	 *
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * Gets the incident type.
	 *
	 * @return the incidentType
	 */
	public String getIncidentType() {
		return incidentType;
	}
	
	/**
	 * Sets the incident type.
	 *
	 * @param incidentType the incidentType to set
	 */
	public void setIncidentType(String incidentType) {
		this.incidentType = incidentType;
	}

	/**
	 * Gets the photo id.
	 *
	 * @return the photoId
	 */
	public String getPhotoId() {
		return photoId;
	}

	/**
	 * Sets the photo id.
	 *
	 * @param photoId the photoId to set
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	/**
	 * Gets the file path.
	 *
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets the file path.
	 *
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Gets the client version.
	 *
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * Sets the client version.
	 *
	 * @param clientVersion the clientVersion to set
	 */
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}	  
	
	/**
	 * Sets the media date time.
	 *
	 * @param mediaDateTime the mediaDateTime to set
	 */
	public void setMediaDateTime(String mediaDateTime) {
		this.mediaDateTime = mediaDateTime;
	}
	
	/**
	 * Gets the media date time.
	 *
	 * @return the mediaDateTime
	 */
	public String getMediaDateTime() {
		return mediaDateTime;
	}
	
	/**
	 * Gets the location date time.
	 *
	 * @return the locationDateTime
	 */
	public String getLocationDateTime() {
		return locationDateTime;
	}
	
	/**
	 * Sets the location date time.
	 *
	 * @param locationDateTime the locationDateTime to set
	 */
	public void setLocationDateTime(String locationDateTime) {
		this.locationDateTime = locationDateTime;
	}
}
