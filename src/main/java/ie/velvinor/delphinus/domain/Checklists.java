/*
 * Deprecated holder for a boat type, a list type given as text, Checklist objects kept under the
 * name categories and a showOnDevice flag that defaults to false. Code that uses the class gets
 * deprecation warnings at compile time.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;

@Deprecated
public class Checklists {

    private String boatType;
    private List<Checklist> categories;
    private String listType;
    private boolean showOnDevice;

    public Checklists() {
    }

    public String getBoatType() {
        return boatType;
    }

    public void setBoatType(String boatType) {
        this.boatType = boatType;
    }

    public List<Checklist> getCategories() {
        return categories;
    }

    public void setCategories(List<Checklist> categories) {
        this.categories = categories;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public boolean isShowOnDevice() {
        return showOnDevice;
    }

    public void setShowOnDevice(boolean showOnDevice) {
        this.showOnDevice = showOnDevice;
    }
}
