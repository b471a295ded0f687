/*
 * Holds the values of one forecast time step as the raw strings read from the XML, with no parsing
 * until a caller asks for them. The parsers fill it through set, passing each parameter label with
 * its text; the label picks the field, and a later call with the same label overwrites the earlier
 * value. Wind direction is the only value turned into a number here. The three wave fields are
 * checked together to tell whether the step carries any wave data.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.text.TextUtils;

public class FMIForecast {

    /**
     * Marker text for a missing value; a wave field equal to it counts as absent in
     * hasWaveForecast.
     */
    public static final String NaN = "NaN";

    private String humidity;
    private String maximumWind;
    private String precipitation1Hr;
    private String precipitationAmount;
    private String pressure;
    private String temperature;
    private String weatherSymbol3;
    private String windDirection;
    private String windGust;
    private String windSpeedMs;
    private String waveHeight;
    private String wavePeriod;
    private String waveDirection;

    /**
     * Matches the label exactly and case-sensitively against the cases below; an unlisted label is
     * ignored and the forecast stays as it was. The label must not be null, because a switch on a
     * String dereferences it.
     */
    public void set(String label, String value) {
        switch (label) {
            case "Humidity":
                setHumidity(value);
                break;
            case "MaximumWind":
                setMaximumWind(value);
                break;
            case "Precipitation1h":
                setPrecipitation1Hr(value);
                break;
            case "PrecipitationAmount":
                setPrecipitationAmount(value);
                break;
            case "Pressure":
                setPressure(value);
                break;
            case "Temperature":
                setTemperature(value);
                break;
            case "WeatherSymbol3":
                setWeatherSymbol3(value);
                break;
            case "WindDirection":
                setWindDirection(value);
                break;
            case "WindGust":
                setWindGust(value);
                break;
            case "WindSpeedMS":
                setWindSpeedMs(value);
                break;
            // The height and period labels carry the Sig prefix but the direction label does not,
            // so the three wave cases are not a uniform pattern to extend.
            case "SigWaveHeight":
                setWaveHeight(value);
                break;
            case "SigWavePeriod":
                setWavePeriod(value);
                break;
            case "WaveDirection":
                setWaveDirection(value);
                break;
        }
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getMaximumWind() {
        return maximumWind;
    }

    public void setMaximumWind(String maximumWind) {
        this.maximumWind = maximumWind;
    }

    public String getPrecipitation1Hr() {
        return precipitation1Hr;
    }

    public void setPrecipitation1Hr(String precipitation1Hr) {
        this.precipitation1Hr = precipitation1Hr;
    }

    public String getPrecipitationAmount() {
        return precipitationAmount;
    }

    public void setPrecipitationAmount(String precipitationAmount) {
        this.precipitationAmount = precipitationAmount;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getWeatherSymbol3() {
        return weatherSymbol3;
    }

    public void setWeatherSymbol3(String weatherSymbol3) {
        this.weatherSymbol3 = weatherSymbol3;
    }

    /**
     * Private so callers only see the turned value from getCorrectedFloatWindDirection.
     */
    private String getWindDirection() {
        return windDirection;
    }

    /**
     * Parses the stored text and turns it half a circle, for example 90 gives 270 and 270 gives
     * 450 % 360 = 90. The text "NaN" parses to Float.NaN and the result stays NaN, text that is
     * not a number throws NumberFormatException, and a direction that was never set throws
     * NullPointerException from Float.parseFloat.
     */
    public float getCorrectedFloatWindDirection() {
        return (Float.parseFloat(getWindDirection()) + 180) % 360;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindGust() {
        return windGust;
    }

    public void setWindGust(String windGust) {
        this.windGust = windGust;
    }

    public String getWindSpeedMs() {
        return windSpeedMs;
    }

    public void setWindSpeedMs(String windSpeedMs) {
        this.windSpeedMs = windSpeedMs;
    }

    public String getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(String waveHeight) {
        this.waveHeight = waveHeight;
    }

    public String getWavePeriod() {
        return wavePeriod;
    }

    public void setWavePeriod(String wavePeriod) {
        this.wavePeriod = wavePeriod;
    }

    public String getWaveDirection() {
        return waveDirection;
    }

    public void setWaveDirection(String waveDirection) {
        this.waveDirection = waveDirection;
    }

    /**
     * True when at least one of height, period or direction holds text that is neither null, empty
     * nor "NaN". For example, height "NaN", period "" and direction "180" give true, while all
     * three "NaN" give false.
     */
    public boolean hasWaveForecast() {
        return (!TextUtils.isEmpty(waveHeight) && !NaN.equals(waveHeight)) ||
                (!TextUtils.isEmpty(wavePeriod) && !NaN.equals(wavePeriod)) ||
                (!TextUtils.isEmpty(waveDirection) && !NaN.equals(waveDirection));
    }
}
