package ie.velvinor.delphinus.weather.uk;

/**
 * One area of a shipping forecast block. The short names follow the feed: w wind, ss sea state, wt weather, v visibility.
 */
public class UkMetOfficeReportBlockItem {
    private String title;
    private String w;
    private String ss;
    private String wt;
    private String v;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getWt() {
        return wt;
    }

    public void setWt(String wt) {
        this.wt = wt;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
