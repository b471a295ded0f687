package ie.velvinor.delphinus.weather.dgzrs;

/**
 * The forecast text for one sea area.
 */
public class Forecast {

    /**
     * The sea area.
     */
    private String area;

    /**
     * The forecast for it.
     */
    private String text;

    public String getArea() {
        return area;
    }

    public String getText() {
        return text;
    }
}
