package ie.velvinor.delphinus.domain;

public class PhotoTripPoint extends TripPoint implements IPoint {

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
	
	private String clientVersion;
	
	private String locationDateTime;
	
	private String mediaDateTime;
	
	

	/**
	 * Copies the sensor, comment and photo fields from the single photo ping. filePath and
	 * clientVersion are not copied and must be set through their setters.
	 */
	public PhotoTripPoint(SinglePhotoPing singlePhotoPing) {
		super(singlePhotoPing);

		this.tiltPitch = singlePhotoPing.getTiltPitch();
		this.tiltRoll = singlePhotoPing.getTiltRoll();
		this.tiltYaw = singlePhotoPing.getTiltYaw();
		this.temperature = singlePhotoPing.getTemperature();
		this.barometricPressure = singlePhotoPing.getBarometricPressure();
		this.humidity = singlePhotoPing.getHumidity();
		this.comment = singlePhotoPing.getComment();
		this.incidentType = singlePhotoPing.getIncidentType();
		this.photoId = singlePhotoPing.getPhotoId();
		this.mediaDateTime = singlePhotoPing.getMediaDateTime();
		
		// The inherited dateTime is replaced with the media time, so the point is timed by when
		// the photo was taken. The location fix time is kept separately in locationDateTime.
		this.dateTime = singlePhotoPing.getMediaDateTime();			

		this.locationDateTime = singlePhotoPing.getLocationDateTime();
		

	}

	/**
	 * @return the tiltPitch
	 */
	public String getTiltPitch() {
		return tiltPitch;
	}

	/**
	 * @param tiltPitch the tiltPitch to set
	 */
	public void setTiltPitch(String tiltPitch) {
		this.tiltPitch = tiltPitch;
	}

	/**
	 * @return the tiltRoll
	 */
	public String getTiltRoll() {
		return tiltRoll;
	}

	/**
	 * @param tiltRoll the tiltRoll to set
	 */
	public void setTiltRoll(String tiltRoll) {
		this.tiltRoll = tiltRoll;
	}

	/**
	 * @return the tiltYaw
	 */
	public String getTiltYaw() {
		return tiltYaw;
	}

	/**
	 * @param tiltYaw the tiltYaw to set
	 */
	public void setTiltYaw(String tiltYaw) {
		this.tiltYaw = tiltYaw;
	}

	/**
	 * @return the temperature
	 */
	public String getTemperature() {
		return temperature;
	}

	/**
	 * @param temperature the temperature to set
	 */
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	/**
	 * @return the barometricPressure
	 */
	public String getBarometricPressure() {
		return barometricPressure;
	}

	/**
	 * @param barometricPressure the barometricPressure to set
	 */
	public void setBarometricPressure(String barometricPressure) {
		this.barometricPressure = barometricPressure;
	}

	/**
	 * @return the humidity
	 */
	public String getHumidity() {
		return humidity;
	}

	/**
	 * @param humidity the humidity to set
	 */
	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the incidentType
	 */
	public String getIncidentType() {
		return incidentType;
	}

	/**
	 * @param incidentType the incidentType to set
	 */
	public void setIncidentType(String incidentType) {
		this.incidentType = incidentType;
	}

	/**
	 * @return the photoId
	 */
	public String getPhotoId() {
		return photoId;
	}

	/**
	 * @param photoId the photoId to set
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return the clientVersion
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * @param clientVersion the clientVersion to set
	 */
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	/**
	 * @return the locationDateTime
	 */
	public String getLocationDateTime() {
		return locationDateTime;
	}

	/**
	 * @param locationDateTime the locationDateTime to set
	 */
	public void setLocationDateTime(String locationDateTime) {
		this.locationDateTime = locationDateTime;
	}

	/**
	 * @return the mediaDateTime
	 */
	public String getMediaDateTime() {
		return mediaDateTime;
	}

	/**
	 * @param mediaDateTime the mediaDateTime to set
	 */
	public void setMediaDateTime(String mediaDateTime) {
		this.mediaDateTime = mediaDateTime;
	}


}
