/*
 * Holds one parsed forecast as plain mutable fields: a list of period rows, attribution text and
 * its link, a last-updated string and a timezone string. The parser fills the table and the
 * attribution, and the layout reads all five fields when it renders.
 */
package ie.velvinor.delphinus.weather.rs;

import java.util.List;

public class YrNoForecast {

    /**
     * Rows are kept in feed order, and the layout relies on that order when it groups consecutive
     * rows by date.
     */
    private List<YrNoTabularForecastItem> forecastTable;
    private String attribution;
    private String lastUpdated;
    private String attributionUrl;

    public List<YrNoTabularForecastItem> getForecastTable() {
        return forecastTable;
    }

    public void setForecastTable(List<YrNoTabularForecastItem> forecastTable) {
        this.forecastTable = forecastTable;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttributionUrl(String attributionUrl) {
        this.attributionUrl = attributionUrl;
    }

    public String getAttributionUrl() {
        return attributionUrl;
    }

    private String timezone;

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezone() {
        return timezone;
    }
}
