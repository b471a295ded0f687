/*
 * Holds a vessel checklist in its network form and converts it to the domain VesselChecklist. Its
 * field names, two of them with explicit Gson serialized names, set the JSON shape.
 * toVesselChecklistDomain copies the id, the show-on-device flag and the custom items map as they
 * are. It maps the list, vessel and engine types through private static helpers that turn null
 * into null. Categories go through a helper that converts each entry and drops null entries.
 */
package ie.velvinor.delphinus.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VesselChecklist {
    private String _id;
    private ListType listType;
    private List<Category> categories;
    private boolean showOnDevice;
    /**
     * The serialized name equals the field name, so the JSON key stays fixed even if the Java
     * field is renamed.
     */
    @SerializedName("vesselType")
    private VesselTypeEnum vesselType;
    @SerializedName("engine")
    private EngineTypeEnum engine;
    private Map<String, List<String>> customItems;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public ListType getListType() {
        return listType;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    public VesselTypeEnum getVesselType() {
        return vesselType;
    }

    public void setVesselType(VesselTypeEnum vesselType) {
        this.vesselType = vesselType;
    }

    public EngineTypeEnum getEngine() {
        return engine;
    }

    public void setEngine(EngineTypeEnum engine) {
        this.engine = engine;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public boolean isShowOnDevice() {
        return showOnDevice;
    }

    public void setShowOnDevice(boolean showOnDevice) {
        this.showOnDevice = showOnDevice;
    }

    public Map<String, List<String>> getCustomItems() {
        return customItems;
    }

    public void setCustomItems(Map<String, List<String>> customItems) {
        this.customItems = customItems;
    }

    /**
     * Builds a new domain checklist from every field. The enum helpers throw when a value has no
     * domain counterpart, so a conversion fails as a whole rather than half-filling the result.
     */
    public ie.velvinor.delphinus.domain.VesselChecklist toVesselChecklistDomain() {
        ie.velvinor.delphinus.domain.VesselChecklist checklist = new ie.velvinor.delphinus.domain.VesselChecklist();

        checklist.set_id(_id);
        checklist.setListType(convertListTypeToDomain(listType));
        checklist.setVesselType(convertVesselTypeToDomain(vesselType));
        checklist.setEngine(convertEnginieTypeToDomain(engine));
        // categories must be non-null here, because the helper iterates the list directly.
        checklist.setCategories(convertCategoriesToDomain(categories));
        checklist.setShowOnDevice(showOnDevice);
        checklist.setCustomItems(customItems);

        return checklist;
    }

    /**
     * Maps the three listed constants explicitly. Null yields null, and any constant not listed
     * throws IllegalStateException naming the value.
     */
    private static ie.velvinor.delphinus.domain.ListType convertListTypeToDomain(ListType listType) {
        if (listType != null) {
            switch (listType) {
                case SAIL_PLAN:
                    return ie.velvinor.delphinus.domain.ListType.SAIL_PLAN;
                case SEASON_START:
                    return ie.velvinor.delphinus.domain.ListType.SEASON_START;
                case WINTER_STORAGE:
                    return ie.velvinor.delphinus.domain.ListType.WINTER_STORAGE;
                default: throw new IllegalStateException("Vessel Checklist type is unknown: " + listType);
            }
        } else {
            return null;
        }
    }

    /**
     * Maps by constant name, so net SAIL_WITH_ENGINE becomes domain SAIL_WITH_ENGINE. valueOf
     * throws IllegalArgumentException if the domain enum lacks that name.
     */
    private static ie.velvinor.delphinus.domain.VesselTypeEnum convertVesselTypeToDomain(VesselTypeEnum vesselType) {
        if (vesselType != null) {
            return ie.velvinor.delphinus.domain.VesselTypeEnum.valueOf(vesselType.name());
        } else {
            return null;
        }
    }

    /**
     * Uses the same name-based mapping as the vessel type, so both engine enums must declare
     * identical constant names.
     */
    private static ie.velvinor.delphinus.domain.EngineTypeEnum convertEnginieTypeToDomain(EngineTypeEnum engineType) {
        if (engineType != null) {
            return ie.velvinor.delphinus.domain.EngineTypeEnum.valueOf(engineType.name());
        } else {
            return null;
        }
    }

    private static List<ie.velvinor.delphinus.domain.Category> convertCategoriesToDomain(List<Category> categories) {
        List<ie.velvinor.delphinus.domain.Category> domainCategories = new ArrayList<>();

        for (Category cat : categories) {
            if (cat != null) {
                domainCategories.add(cat.toDomain());
            }
        }

        return domainCategories;
    }

    @Override
    public String toString() {
        // Lists every field. categories and customItems print through their own toString.
        return "VesselChecklist{" +
                "_id='" + _id + '\'' +
                ", listType=" + listType +
                ", vesselType=" + vesselType +
                ", engine=" + engine +
                ", categories=" + categories +
                ", showOnDevice=" + showOnDevice +
                ", customItems=" + customItems +
                '}';
    }
}
