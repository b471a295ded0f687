package ie.velvinor.delphinus.net.model;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private String _id;
    private List<LocalisedValue> names;
    private List<Item> items;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public List<LocalisedValue> getNames() {
        return names;
    }

    public void setNames(List<LocalisedValue> names) {
        this.names = names;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * Precondition: items and names must both be non-null, because the converters loop over them
     * without a check. An empty list gives an empty domain list.
     */
    public ie.velvinor.delphinus.domain.Category toDomain() {
        ie.velvinor.delphinus.domain.Category domain = new ie.velvinor.delphinus.domain.Category();
        domain.set_id(_id);
        domain.setItems(convertItemsToDomain(items));
        domain.setNames(convertNamesToDomain(names));
        return domain;
    }

    /**
     * Builds a new ArrayList, so the domain object never shares this model's list.
     */
    private static List<ie.velvinor.delphinus.domain.Item> convertItemsToDomain(List<Item> items) {
        List<ie.velvinor.delphinus.domain.Item> domains = new ArrayList<>();
        for (Item item : items) {
            domains.add(item.toDomain());
        }
        return domains;
    }

    private static List<ie.velvinor.delphinus.domain.LocalisedValue> convertNamesToDomain(List<LocalisedValue> names) {
        List<ie.velvinor.delphinus.domain.LocalisedValue> domains = new ArrayList<>();
        for (LocalisedValue name : names) {
            domains.add(name.toDomain());
        }
        return domains;
    }

    @Override
    public String toString() {
        // Nested lists print through each element's toString, so items and names appear inline.
        return "Category{" +
                "_id='" + _id + '\'' +
                ", names=" + names +
                ", items=" + items +
                '}';
    }
}
