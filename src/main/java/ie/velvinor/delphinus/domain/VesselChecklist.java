/*
 * Holds one vessel checklist as Gson maps it: categories, custom items keyed by string, a vessel
 * type and engine enum, a show-on-device flag, an _id and a list type. customChecklistItemsMap is
 * transient, so Gson and Java serialization both skip it, and it stays null after parsing until
 * its setter is called.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class VesselChecklist {
    /**
     * These fields are package-private, so code in this package can reach them directly as well as
     * through the accessors.
     */
    Map<String, List<String>> customItems;
    List<Category> categories;
    boolean showOnDevice;
    /**
     * The annotations repeat the field names, and Gson writes both enums by constant name.
     */
    @SerializedName("vesselType")
    VesselTypeEnum vesselType;
    @SerializedName("engine")
    EngineTypeEnum engine;

    String _id;

    transient private Map<String, List<CustomChecklistItem>> customChecklistItemsMap;

    ListType listType;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Map<String, List<String>> getCustomItems() {
        return customItems;
    }

    public void setCustomItems(Map<String, List<String>> customItems) {
        this.customItems = customItems;
    }

    public EngineTypeEnum getEngine() {
        return engine;
    }

    public void setEngine(EngineTypeEnum engine) {
        this.engine = engine;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    public boolean isShowOnDevice() {
        return showOnDevice;
    }

    public void setShowOnDevice(boolean showOnDevice) {
        this.showOnDevice = showOnDevice;
    }

    public VesselTypeEnum getVesselType() {
        return vesselType;
    }

    public void setVesselType(VesselTypeEnum vesselType) {
        this.vesselType = vesselType;
    }

    public Map<String, List<CustomChecklistItem>> getCustomChecklistItemsMap() {
        return customChecklistItemsMap;
    }

    public void setCustomChecklistItemsMap(Map<String, List<CustomChecklistItem>> customChecklistItemsMap) {
        this.customChecklistItemsMap = customChecklistItemsMap;
    }
}
