/*
 * Holds one recorded position with its device readings, all kept as strings except the real-time
 * flag, ping state and recording interval. A point starts empty and is filled through setters, or
 * is copied from a SinglePing, and toString prints every field in declaration order. Two private
 * helpers turn Arabic-Indic digits and non-dot decimal separators into ASCII form.
 */
package ie.velvinor.delphinus.domain;

import java.io.Serializable;

public class TripPoint implements Serializable, IPoint {

    /**
     * Battery level
     */
    protected String battery;

    /**
     * Latitude
     */
    protected String latitude;

    /**
     * Longitude
     */
    protected String longitude;

    /**
     * Text
     */
    protected String text;

    /**
     * Heading
     */
    protected String heading;

    /**
     * Speed
     */
    protected String speed;

    /**
     * Cellular signal strength
     */
    protected String signal;

    /**
     * Cellular operator
     */
    protected String operator;

    /**
     * Date/time of this TripPoint
     */
    protected String dateTime;

    /**
     * Horizontal accuracy of the location
     */
    protected String horizontalAccuracy;

    /**
     * Vertical accuracy of the location
     */
    protected String verticalAccuracy;

    /**
     * Whether this location is a real-time point
     */
    protected boolean isRealTime;

    /**
     * Ping state of this point
     */
    private int pingState;

    /**
     * Ping time of this point
     */
    protected String pingTime;

    /**
     * Recording interval for the next location update
     */
    protected int recordingInterval;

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
                '}';
    }

    /**
     * Leaves every field at its default: strings null, the flag false and the numbers 0;
     * TripPointFactory sets four of them afterwards.
     */
    public TripPoint() {
    }

    /**
     * Copies the ping's position, time and readings field by field; text, verticalAccuracy and
     * isRealTime are not taken from the ping, so they stay null, null and false. A null ping
     * throws NullPointerException on the first getter call.
     */
    public TripPoint(SinglePing ping) {
        this.latitude = ping.getLatitude();
        this.longitude = ping.getLongitude();
        this.dateTime = ping.getDateTime();
        this.battery = ping.getBatteryLevel();
        this.heading = ping.getHeading();
        this.horizontalAccuracy = ping.getHorizontalAccuracy();
        this.operator = ping.getOperator();
        this.signal = ping.getSignal();
        this.speed = ping.getSpeed();
        this.pingState = ping.getPingState();
        this.pingTime = ping.getPingTime();
        this.recordingInterval = ping.getRecordingInterval();
    }

    /**
     * Expects latitude at index 0 and longitude at index 1, so an array shorter than two throws
     * ArrayIndexOutOfBoundsException. Each value is stored through Double.toString, so {53.35,
     * -6.26} becomes "53.35" and "-6.26".
     */
    public void setLatLon(double[] latLon) {
        this.setLatitude(Double.toString(latLon[0]));
        this.setLongitude(Double.toString(latLon[1]));
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public String getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(String verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * getIsRealTime and isRealTime read the same field, and setIsRealTime and setRealTime write
     * it, so either pair gives the same result.
     */
    public boolean getIsRealTime() {
        return isRealTime;
    }

    public void setIsRealTime(boolean isRealTime) {
        this.isRealTime = isRealTime;
    }

    public int getPingState() {
        return pingState;
    }

    public void setPingState(int pingState) {
        this.pingState = pingState;
    }

    public int getRecordingInterval() {
        return recordingInterval;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    public void setRealTime(boolean realTime) {
        isRealTime = realTime;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    public void setRecordingInterval(int recordingInterval) {
        this.recordingInterval = recordingInterval;
    }

    /*
     * Converts Arabic-Indic and Extended Arabic-Indic digits to ASCII digits
     */
    private static String arabicToDecimal(String input) {
        // Builds the result one char at a time, so the output always has the input's length; a
        // null input throws NullPointerException at input.length().
        char[] chars = new char[input.length()];
        for(int i=0;i<input.length();i++) {
            char ch = input.charAt(i);
            // Subtracting the block start minus '0' moves each digit onto its ASCII counterpart:
            // U+0663 becomes 0x663 - (0x660 - 0x30) = 0x33, which is '3'. Characters outside both
            // digit blocks are copied unchanged.
            if(ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if(ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }

    // Replaces commas and the Arabic decimal separator with dots
    private static String replaceCommaWithDot(String s) {
        // Null is returned as is. replaceAll takes a regex, but neither a comma nor U+066B has a
        // special meaning there, so both are replaced literally: "12,5" becomes "12.5".
        if (s != null) {
            s = s.replaceAll(",", ".");
            return s.replaceAll("\u066B", ".");
        }
        return s;
    }

}
