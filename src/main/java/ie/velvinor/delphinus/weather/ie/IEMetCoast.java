/*
 * Holds four text fields of one coast's forecast, each set and read through plain accessors with
 * no conversion or checks; each stays null until set.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The forecast for one coast of a sea-area forecast.
 */
public class IEMetCoast {
    private String area;
    /**
     * Wind, weather and visibility are kept as free text, so their units and wording are whatever
     * the setter received.
     */
    private String wind;
    private String weather;
    private String visibility;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
