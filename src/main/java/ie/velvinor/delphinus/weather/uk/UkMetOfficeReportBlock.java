/*
 * One bk area of a report: its heading text h, the sw flag and the forecast and outlook items
 * built from the f and o tags.
 */
package ie.velvinor.delphinus.weather.uk;

public class UkMetOfficeReportBlock {
    private String h;
    private UkMetOfficeReportBlockItem forecast;
    private UkMetOfficeReportBlockItem outlook;
    /**
     * A value of "1" makes the layout show the strong-winds warning for this block; null or any
     * other value leaves the block unstyled.
     */
    private String sw;

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public UkMetOfficeReportBlockItem getForecast() {
        return forecast;
    }

    public void setForecast(UkMetOfficeReportBlockItem forecast) {
        this.forecast = forecast;
    }

    public UkMetOfficeReportBlockItem getOutlook() {
        return outlook;
    }

    public void setOutlook(UkMetOfficeReportBlockItem outlook) {
        this.outlook = outlook;
    }

}
