/*
 * A checklist category: an id, its items and a name in several languages, with name() picking the
 * one for a locale.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;
import java.util.Locale;

public class Category {
    private List<Item> items;
    private String _id;
    private List<LocalisedValue> names;

    public Category() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<LocalisedValue> getNames() {
        return names;
    }

    public void setNames(List<LocalisedValue> names) {
        this.names = names;
    }

    /**
     * Looks for an entry matching the locale's language code, then one matching englishCode, and
     * returns null if neither exists; the first matching entry wins. names must be set and every
     * entry's language code non-null, or a NullPointerException is thrown.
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
}
