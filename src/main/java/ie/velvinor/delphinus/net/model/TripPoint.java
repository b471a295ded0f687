package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;

/**
 * A trip point as the server sends it back. A point with a mediaId is a photo (journey log)
 * point and also carries the sensor and comment fields.
 */
public class TripPoint {
    private String battery;
    private String latitude;
    private String longitude;
    private String text;
    private String heading;
    private String speed;
    private String signal;
    private String operator;
    private String dateTime;
    private String horizontalAccuracy;
    private String verticalAccuracy;
    private boolean isRealTime;
    private int pingState;
    private String pingTime;
    private int recordingInterval;
    private String tiltPitch;
    private String tiltRoll;
    private String tiltYaw;
    private String temperature;
    private String barometricPressure;
    private String humidity;
    private String comment;
    private String incidentType;
    private String mediaId;
    private String locationDateTime;
    private String mediaDateTime;

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Copies the point's own fields; the photo fields have no place on a domain TripPoint.
     */
    public ie.velvinor.delphinus.domain.TripPoint toDomainTripPoint() {
        ie.velvinor.delphinus.domain.TripPoint domain = new ie.velvinor.delphinus.domain.TripPoint();
        domain.setBattery(battery);
        domain.setLatitude(latitude);
        domain.setLongitude(longitude);
        domain.setText(text);
        domain.setHeading(heading);
        domain.setSpeed(speed);
        domain.setSignal(signal);
        domain.setOperator(operator);
        domain.setDateTime(dateTime);
        domain.setHorizontalAccuracy(horizontalAccuracy);
        domain.setVerticalAccuracy(verticalAccuracy);
        domain.setIsRealTime(isRealTime);
        domain.setPingState(pingState);
        domain.setPingTime(pingTime);
        domain.setRecordingInterval(recordingInterval);
        return domain;
    }

    /**
     * The trip id and transaction id come from the ping that holds this point.
     */
    public SinglePing toDomainSinglePing(Ping ping) {
        SinglePing domain = new SinglePing();
        copyTo(domain);
        domain.setTripId(ping.getTripId());
        domain.setTransId(ping.getTransId());
        return domain;
    }

    /**
     * The photo itself stays on the server: photoId takes the point's mediaId.
     */
    public SinglePhotoPing toSinglePhotoPing(String tripId, String transId, String clientVersion) {
        SinglePhotoPing domain = new SinglePhotoPing();
        copyTo(domain);
        domain.setTripId(tripId);
        domain.setTransId(transId);
        domain.setClientVersion(clientVersion);
        domain.setTiltPitch(tiltPitch);
        domain.setTiltRoll(tiltRoll);
        domain.setTiltYaw(tiltYaw);
        domain.setTemperature(temperature);
        domain.setBarometricPressure(barometricPressure);
        domain.setHumidity(humidity);
        domain.setComment(comment);
        domain.setIncidentType(incidentType);
        domain.setPhotoId(mediaId);
        domain.setLocationDateTime(locationDateTime);
        domain.setMediaDateTime(mediaDateTime);
        return domain;
    }

    /** The server holds the point already, so it is stored as submitted. */
    private void copyTo(SinglePing domain) {
        domain.setStatus("submitted");
        domain.setLatitude(latitude);
        domain.setLongitude(longitude);
        domain.setDateTime(dateTime);
        domain.setBatteryLevel(battery);
        domain.setHeading(heading);
        domain.setHorizontalAccuracy(horizontalAccuracy);
        domain.setOperator(operator);
        domain.setSignal(signal);
        domain.setSpeed(speed);
        domain.setVericalAccuracy(verticalAccuracy);
        domain.setPingState(pingState);
        domain.setPingTime(pingTime);
        domain.setRecordingInterval(recordingInterval);
    }

    @Override
    public String toString() {
        return "TripPoint{" +
                "battery='" + battery + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", text='" + text + '\'' +
                ", heading='" + heading + '\'' +
                ", speed='" + speed + '\'' +
                ", signal='" + signal + '\'' +
                ", operator='" + operator + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", horizontalAccuracy='" + horizontalAccuracy + '\'' +
                ", verticalAccuracy='" + verticalAccuracy + '\'' +
                ", isRealTime=" + isRealTime +
                ", pingState=" + pingState +
                ", pingTime='" + pingTime + '\'' +
                ", recordingInterval=" + recordingInterval +
                ", tiltPitch='" + tiltPitch + '\'' +
                ", tiltRoll='" + tiltRoll + '\'' +
                ", tiltYaw='" + tiltYaw + '\'' +
                ", temperature='" + temperature + '\'' +
                ", barometricPressure='" + barometricPressure + '\'' +
                ", humidity='" + humidity + '\'' +
                ", comment='" + comment + '\'' +
                ", incidentType='" + incidentType + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", locationDateTime='" + locationDateTime + '\'' +
                ", mediaDateTime='" + mediaDateTime + '\'' +
                '}';
    }
}
