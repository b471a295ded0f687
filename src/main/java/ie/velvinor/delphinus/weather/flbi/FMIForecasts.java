/*
 * Collects the forecast steps of one response, keyed by their parsed time, together with the
 * location and the response timestamp. The map is created on the first add as a TreeMap, so
 * iteration runs from the earliest time to the latest. The layout relies on that order when it
 * takes the first entry as the current forecast.
 */
package ie.velvinor.delphinus.weather.flbi;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class FMIForecasts {

    private String location;

    private String timestamp;

    private Map<Date, FMIForecast> forecasts;

    /**
     * Keeps the first forecast added for a given time; a later one whose string parses to the same
     * Date is dropped instead of replacing it.
     */
    public void add(String date, FMIForecast forecast) {
        if (forecasts == null) {
            forecasts = new TreeMap<>();
        }
        Date dateKey = DateTimeFormatter.fmiWeatherServiceDateStringToDate(date);
        if (!forecasts.containsKey(dateKey)) {
            forecasts.put(dateKey, forecast);
        }
    }

    /**
     * Needs an earlier add or setForecasts call, since the map is only created there. Returns null
     * for a time that has no entry.
     */
    public FMIForecast get(String date) {
        return forecasts.get(DateTimeFormatter.fmiWeatherServiceDateStringToDate(date));
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Map<Date, FMIForecast> getForecasts() {
        return forecasts;
    }

    /**
     * Replaces the map built by add; the iteration order of the map passed here is what render
     * later uses.
     */
    public void setForecasts(Map<Date, FMIForecast> forecasts) {
        this.forecasts = forecasts;
    }
}
