/*
 * A checklist item with an id and localised names, plus a checked flag kept only in memory.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;
import java.util.Locale;

public class Item {

    String _id;
    List<LocalisedValue> names;
    /**
     * transient keeps checked out of Java serialization and, by Gson's default, out of JSON, so
     * every parsed item starts unchecked.
     */
    private transient boolean checked;

    public Item() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public List<LocalisedValue> getNames() {
        return names;
    }

    public void setNames(List<LocalisedValue> names) {
        this.names = names;
    }

    /**
     * Same lookup as Category.name: the locale's language first, then englishCode, else null;
     * names must be non-null.
     */
    public String name(Locale locale, String englishCode) {
        String value = valueByLanguageCode(locale.getLanguage(), names);
        if (value == null) {
            value = valueByLanguageCode(englishCode, names);
        }

        return value;
    }

    private String valueByLanguageCode(String code, List<LocalisedValue> items) {
        for (int i = 0; i < items.size(); i++) {
            LocalisedValue item = items.get(i);
            if (item.getLanguageCode().equals(code)) {
                return item.getValue();
            }
        }

        return null;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
