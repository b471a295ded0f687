/*
 * Holds one lake's forecast as six text fields, set and read through matching accessors with no
 * parsing or checks; any field not set reads as null.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The forecast for one inland lake.
 */
public class IEMetInlandLake {
    private String area;
    private String wind;
    private String weather;
    private String visibility;
    /**
     * windsOvernight and outlook add to the four fields IEMetCoast also has, and each is set
     * independently of the others.
     */
    private String windsOvernight;
    private String outlook;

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

    public String getWindsOvernight() {
        return windsOvernight;
    }

    public void setWindsOvernight(String windsOvernight) {
        this.windsOvernight = windsOvernight;
    }

    public String getOutlook() {
        return outlook;
    }

    public void setOutlook(String outlook) {
        this.outlook = outlook;
    }
}
