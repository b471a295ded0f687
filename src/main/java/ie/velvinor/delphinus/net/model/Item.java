package ie.velvinor.delphinus.net.model;

import java.util.ArrayList;
import java.util.List;

public class Item {
    private String _id;
    private List<LocalisedValue> names;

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

    /**
     * names must be set. Each entry is converted in order into a new list.
     */
    public ie.velvinor.delphinus.domain.Item toDomain() {
        ie.velvinor.delphinus.domain.Item domain = new ie.velvinor.delphinus.domain.Item();
        domain.set_id(_id);
        domain.setNames(convertNamesToDomain(names));
        return domain;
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
        return "Item{" +
                "_id='" + _id + '\'' +
                ", names=" + names +
                '}';
    }
}
