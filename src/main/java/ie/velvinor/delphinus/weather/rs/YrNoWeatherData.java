/*
 * Wraps a single YrNoForecast as the value that the weather layout renders.
 */
package ie.velvinor.delphinus.weather.rs;

public class YrNoWeatherData {

    private YrNoForecast yrNoForecast;

    public YrNoForecast getYrNoForecast() {
        return yrNoForecast;
    }

    public void setYrNoForecast(YrNoForecast yrNoForecast) {
        this.yrNoForecast = yrNoForecast;
    }
}
