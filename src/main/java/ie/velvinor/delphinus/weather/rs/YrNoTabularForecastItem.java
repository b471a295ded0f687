/*
 * Holds one row of a tabular forecast as nine strings, each with a plain getter and setter.
 * Nothing is parsed, converted or checked, so every field reads null until set.
 */
package ie.velvinor.delphinus.weather.rs;

/**
 * One period of the forecast table, from one time to another.
 */
public class YrNoTabularForecastItem {
    /**
     * from and to bound the period as text. The class never compares them, so a row whose end
     * comes before its start is kept as given.
     */
    private String from;
    private String to;
    /**
     * symbolName and symbolVar are stored independently; nothing ties one to the other.
     */
    private String symbolName;
    private String symbolVar;
    /**
     * Temperature, rainfall and the wind fields keep their source text, so units and number format
     * are left to whoever reads them.
     */
    private String temperature;
    private String rainfall;
    private String windDirection;
    private String windSpeed;
    /**
     * windDescription is set on its own and is not derived from windDirection or windSpeed.
     */
    private String windDescription;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public String getSymbolVar() {
        return symbolVar;
    }

    public void setSymbolVar(String symbolVar) {
        this.symbolVar = symbolVar;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getRainfall() {
        return rainfall;
    }

    public void setRainfall(String rainfall) {
        this.rainfall = rainfall;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getWindDescription() {
        return windDescription;
    }

    public void setWindDescription(String windDescription) {
        this.windDescription = windDescription;
    }
}
