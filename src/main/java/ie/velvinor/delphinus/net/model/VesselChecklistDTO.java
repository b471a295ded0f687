/*
 * Carries a checklist identifier, category and custom items keyed by string, and a show-on-device
 * flag. Each item pairs a value with a selected flag, and no accessors are declared.
 */
package ie.velvinor.delphinus.net.model;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class VesselChecklistDTO {
    private String checklist;
    private Map<String, List<CategoryItemDTO>> categoryItems;
    private Map<String, List<CategoryItemDTO>> customItems;
    private boolean showOnDevice;

    @SuppressWarnings("unused")
    public static class CategoryItemDTO {
        private String value;
        private boolean selected;
    }
}
