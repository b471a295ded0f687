package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The area forecasts valid until a given time.
 */
public class WeatherForecast {

    /**
     * When these forecasts stop being valid.
     */
    private String until;

    /**
     * One forecast per sea area.
     */
    @SerializedName("forecast")
    private List<Forecast> forecasts;

    public String getUntil() {
        return until;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }
}
