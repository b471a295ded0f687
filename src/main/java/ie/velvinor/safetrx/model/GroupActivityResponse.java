/*
 * Describes one trip member: name, trip id, alert state and an optional last known location.
 * toString renders the member as GeoJSON Feature text. The nested LocationData holds the raw
 * position values. Its getters round heading and accuracy to whole numbers and speed to one
 * decimal through the shared round helper, while latitude, longitude and timestamp pass through
 * unchanged.
 */
package ie.velvinor.safetrx.model;

/**
 * Model class for a trip member's name, trip, last known location
 * and alert state.
 */
public class GroupActivityResponse {

    private String firstName;
    private String lastName;
    private String tripId;
    private LocationData lastKnownLocation;
    private String alertState;

    public GroupActivityResponse(
            String firstName,
            String lastName,
            String tripId,
            LocationData data,
            String alertState)
    {
        this.firstName = firstName;
        this.lastName = lastName;
        this.tripId = tripId;
        this.lastKnownLocation = data;
        this.alertState = alertState;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Joins the two names with one space and no null checks, so a missing last name yields text
     * such as "Sam null".
     */
    public String getFullUserName() {
        return firstName + " " + lastName;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public LocationData getData() {
        return lastKnownLocation;
    }

    public void setData(LocationData data) {
        this.lastKnownLocation = data;
    }

    public String getAlertState() {
        return alertState;
    }

    public void setAlertState(String alertState) {
        this.alertState = alertState;
    }

    @Override
    public String toString() {
        double speed, accuracy, heading, latitude, longitude;
        long timestamp;
        // Without a location, each numeric property and both coordinates print as 0.0 and the
        // timestamp as 0, so the Feature still has every key.
        if( lastKnownLocation ==null) {
            speed = 0.0d;
            heading = 0.0d;
            latitude = 0.0d;
            longitude = 0.0d;
            timestamp = 0L;
            accuracy = 0.0d;
        } else {
            // Speed, accuracy, heading and timestamp are read straight from the nested private
            // fields, so the output shows the unrounded values, not the rounded getter results.
            speed = lastKnownLocation.speed;
            accuracy = lastKnownLocation.accuracy;
            heading = lastKnownLocation.heading;
            timestamp = lastKnownLocation.timestamp;
            latitude = lastKnownLocation.getLatitude();
            longitude = lastKnownLocation.getLongitude();
        }

        // Hand-built GeoJSON text. Coordinates are written longitude first, then latitude, which
        // is the GeoJSON order. Name and trip id strings are inserted without escaping.
        return "  {\n" +
                "    \"type\": \"Feature\",\n" +
                "    \"properties\":{\n" +
                "      \"firstName\": \"" + firstName + "\",\n" +
                "      \"lastName\": \"" + lastName + "\",\n" +
                "      \"tripId\": \"" + tripId + "\",\n" +
                "      \"speed\": " + speed + ",\n" +
                "      \"accuracy\": " + accuracy + ",\n" +
                "      \"heading\": " + heading + ",\n" +
                "      \"timestamp\": " + timestamp + "\n" +
                "    },\n" +
                "    \"geometry\":{\n" +
                "      \"type\": \"Point\",\n" +
                "      \"coordinates\":[" + longitude  + "," + latitude + "]\n" +
                "    }\n" +
                "  }";
    }

    /**
     * Static nested holder for one position fix. The constructor takes heading, accuracy, speed,
     * latitude, longitude and timestamp, in that order.
     */
    public static class LocationData {

        private double heading;
        private double accuracy;
        private double speed;
        private double latitude;
        private double longitude;
        private long timestamp;

        public LocationData(double heading, double accuracy, double speed, double latitude, double longitude, long timestamp) {
            this.heading = heading;
            this.accuracy = accuracy;
            this.speed = speed;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
        }

        /**
         * Rounded to whole units through round with 0 places, so 87.6 becomes 88.0.
         */
        public double getHeading() {
            return round(heading, 0);
        }

        public void setHeading(double heading) {
            this.heading = heading;
        }

        public double getAccuracy() {
            return round(accuracy, 0);
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        /**
         * One decimal place: 3.46 is scaled to 34.6, rounds to 35, and 3.5 is returned.
         */
        public double getSpeed() {
            return round(speed, 1);
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Rounds the value to the given number of decimal places
     */
    public static double round(double value, int places) {
        // Negative places are rejected because (long) Math.pow(10, places) would truncate to 0 and
        // make the final division meaningless.
        if (places < 0) throw new IllegalArgumentException();

        // The factor is an exact power of ten, for example 10 for one place. Math.round then
        // rounds halves toward positive infinity, so -2.5 with 0 places gives -2.0.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // If the scaled value exceeds the long range, Math.round clamps it to Long.MAX_VALUE or
        // Long.MIN_VALUE.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
}
