/*
 * Top-level Gson model of one weather response, holding lists for tide names, barometer readings,
 * live weather, trends and tides. getWeather and getTrend return the first element of their list,
 * or null when that list is missing or empty, so callers need not check its size first.
 */
package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;

public class ZeeWeerResponse implements IWeatherResponse {

    @SerializedName("getijnaam")
    private List<TideName> tideName;

    /**
     * Unannotated, so it is read from a key named barometer; LinkedHashMap keeps each entry's keys
     * in the order they were inserted.
     */
    private List<LinkedHashMap<String, String>> barometer;

    @SerializedName("liveweer")
    private List<LiveWeather> liveWeather;

    @SerializedName("data")
    private List<Trend> trends;

    @SerializedName("getij")
    private List<Tide> tides;

    /**
     * Entries beyond index 0 are ignored here but remain reachable through getLiveWeather.
     */
    public LiveWeather getWeather() {
        return liveWeather != null && !liveWeather.isEmpty() ? liveWeather.get(0) : null;
    }

    public List<LinkedHashMap<String, String>> getBarometer() {
        return barometer;
    }

    public void setBarometer(List<LinkedHashMap<String, String>> barometer) {
        this.barometer = barometer;
    }

    public List<LiveWeather> getLiveWeather() {
        return liveWeather;
    }

    public void setLiveWeather(List<LiveWeather> liveWeather) {
        this.liveWeather = liveWeather;
    }

    public Trend getTrend() {
        return trends != null && !trends.isEmpty() ? trends.get(0) : null;
    }

    public List<Trend> getTrends() {
        return trends;
    }

    public void setTrends(List<Trend> trends) {
        this.trends = trends;
    }

	public List<Tide> getTides() {
		return tides;
	}

	public void setTides(List<Tide> tides) {
		this.tides = tides;
	}

	public List<TideName> getTideName() {
		return tideName;
	}

	public void setTideName(List<TideName> tideName) {
		this.tideName = tideName;
	}
}
