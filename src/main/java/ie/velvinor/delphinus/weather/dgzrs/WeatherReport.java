package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One weather report of a DWD forecast: the general situation and its forecasts.
 */
public class WeatherReport {

    /**
     * The general weather situation.
     */
    private String situation;

    /**
     * Forecasts, each for a period.
     */
    @SerializedName("weatherforecast")
    private List<WeatherForecast> weatherForecasts;

    public String getSituation() {
        return situation;
    }

    public List<WeatherForecast> getWeatherForecasts() {
        return weatherForecasts;
    }
}
