/*
 * Holds one station's latest readings as eight text fields, each filled through its own setter and
 * null until then.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The latest observations at one weather station.
 */
public class IEMetObservationStation {
    private String name;
    /**
     * Temperature, humidity, rainfall and pressure are kept as strings, so their units and number
     * format stay exactly as passed to the setter. Nothing is parsed or range-checked.
     */
    private String temp;
    private String weatherText;
    private String windSpeed;
    private String windDirection;
    private String humidity;
    private String rainfall;
    private String pressure;

    public void setName(String name) {
        this.name = name;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setWeatherText(String weatherText) {
        this.weatherText = weatherText;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setRainfall(String rainfall) {
        this.rainfall = rainfall;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }
}
