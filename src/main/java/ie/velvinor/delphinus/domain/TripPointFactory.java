/*
 * Builds a TripPoint from an Android Location and a battery level, setting only latitude,
 * longitude, battery and dateTime, the last from the current time rather than the fix's own time.
 */
package ie.velvinor.delphinus.domain;

import android.location.Location;

import ie.velvinor.delphinus.util.DateTimeFormatter;

public class TripPointFactory {

    public static TripPoint createTripPoint(Location location, float batteryLevel) {
        TripPoint tp = new TripPoint();
        tp.setLatitude(String.valueOf(location.getLatitude()));
        tp.setLongitude(String.valueOf(location.getLongitude()));
        tp.setDateTime(DateTimeFormatter.formatNow());
        tp.setBattery(String.valueOf(batteryLevel));
        return tp;
    }

}
