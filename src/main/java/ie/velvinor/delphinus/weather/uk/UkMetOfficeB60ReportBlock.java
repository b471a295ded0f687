/*
 * Mutable holder for the single b60 element of a report. UkMetOfficeXmlParser fills it from the
 * element's h, vu, gl, gn, sw and validity text tags and its f and o items, and
 * UkMetOfficeWeatherLayout draws it as the last block.
 */
package ie.velvinor.delphinus.weather.uk;

public class UkMetOfficeB60ReportBlock {
    /**
     * Each String holds the text of the child tag of the same name, and stays null if that tag was
     * absent.
     */
    private String h;
    private String vu;
    private String gl;
    private String gn;
    private String sw;
    private String validity;
    /**
     * The parser sets forecast and outlook from the f and o tags, and the layout reads both
     * without a null check, so a rendered b60 needs both.
     */
    private UkMetOfficeReportBlockItem forecast;
    private UkMetOfficeReportBlockItem outlook;

    public UkMetOfficeReportBlockItem getForecast() {
        return forecast;
    }

    public void setForecast(UkMetOfficeReportBlockItem forecast) {
        this.forecast = forecast;
    }

    public String getGl() {
        return gl;
    }

    public void setGl(String gl) {
        this.gl = gl;
    }

    public String getGn() {
        return gn;
    }

    public void setGn(String gn) {
        this.gn = gn;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public UkMetOfficeReportBlockItem getOutlook() {
        return outlook;
    }

    public void setOutlook(UkMetOfficeReportBlockItem outlook) {
        this.outlook = outlook;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getSw() {
        return sw;
    }

    /**
     * The layout compares sw with
     * UkMetOfficeWeatherLayout.STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR to decide whether to apply
     * warning styling.
     */
    public void setSw(String sw) {
        this.sw = sw;
    }

}
