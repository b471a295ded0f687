/*
 * Gson mapping for a DWD forecast document, with plain getters and setters over five fields. The
 * SerializedName annotations tie fields to their JSON keys, including one key that contains a
 * space. isValid guards the path the layout reads: the forecast list inside the first weather
 * forecast of the first report.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * DWD meteorology report.
 */
public class DWDForecast {

    /**
     * Meteorologist attribution.
     */
    @SerializedName("autor")
    private String author;

    /**
     * Who compiled the forecast.
     */
    private String source;

    /**
     * The area this forecast covers.
     */
    @SerializedName("forecast area")
    private String forecastArea;

    /**
     * When this forecast was issued
     */
    private String issued;

    /**
     * Weather reports.
     */
    @SerializedName("weatherreport")
    private List<WeatherReport> weatherReport;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getForecastArea() {
        return forecastArea;
    }

    public void setForecastArea(final String forecastArea) {
        this.forecastArea = forecastArea;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(final String issued) {
        this.issued = issued;
    }

    public List<WeatherReport> getWeatherReport() {
        return weatherReport;
    }

    public void setWeatherReport(final List<WeatherReport> weatherReport) {
        this.weatherReport = weatherReport;
    }

    /**
     * Each step of that path is checked in order, so the short-circuit stops before any get(0) on
     * a null or empty list. For example, one report whose weather forecast list is empty gives
     * false.
     */
    public boolean isValid() {
        return weatherReport != null
                && !weatherReport.isEmpty()
                && weatherReport.get(0).getWeatherForecasts() != null
                && !weatherReport.get(0).getWeatherForecasts().isEmpty()
                && weatherReport.get(0).getWeatherForecasts().get(0).getForecasts() != null
                && !weatherReport.get(0).getWeatherForecasts().get(0).getForecasts().isEmpty();
    }
}
