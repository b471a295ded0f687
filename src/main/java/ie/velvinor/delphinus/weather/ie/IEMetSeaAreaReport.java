/*
 * Holds one sea-area forecast: the title, issued and until strings, the small-craft, gale and
 * swell texts, an outlook object, a situation object and a list of coasts. The coast list stays
 * null until setCoasts or addCoast. setCoasts keeps the list it is given, so later addCoast calls
 * append to that same caller's list.
 */
package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

public class IEMetSeaAreaReport {
    private List<IEMetCoast> coasts;
    private String title;
    private String issued;
    private String until;
    private String smallCraft;
    private String gale;
    private String swell;
    private IEMetOutlook outlook;
    private IEMetSituation situation;

    public List<IEMetCoast> getCoasts() {
        return coasts;
    }

    public void setCoasts(List<IEMetCoast> coasts) {
        this.coasts = coasts;
    }

    public String getGale() {
        return gale;
    }

    public void setGale(String gale) {
        this.gale = gale;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public IEMetOutlook getOutlook() {
        return outlook;
    }

    public void setOutlook(IEMetOutlook outlook) {
        this.outlook = outlook;
    }

    public IEMetSituation getSituation() {
        return situation;
    }

    public void setSituation(IEMetSituation situation) {
        this.situation = situation;
    }

    public String getSmallCraft() {
        return smallCraft;
    }

    public void setSmallCraft(String smallCraft) {
        this.smallCraft = smallCraft;
    }

    public String getSwell() {
        return swell;
    }

    public void setSwell(String swell) {
        this.swell = swell;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUntil() {
        return until;
    }

    public void setUntil(String until) {
        this.until = until;
    }

    /**
     * Creates an ArrayList on first use, so coasts are kept in the order they were added.
     */
    public void addCoast(IEMetCoast coast) {
        if(coasts == null){
            coasts = new ArrayList<IEMetCoast>();
        }
        coasts.add(coast);
    }
}
