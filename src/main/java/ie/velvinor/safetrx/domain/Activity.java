/*
 * Holds an activity id and per-language descriptions, and looks up description text by language
 * code.
 */
package ie.velvinor.safetrx.domain;

import java.util.List;

public class Activity {

    private String _id;
    private List<ActivityDescription> descriptions;

    public String get_id() {
        return _id;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public List<ActivityDescription> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<ActivityDescription> descriptions) {
        this.descriptions = descriptions;
    }

    /**
     * Linear scan returning the first matching description's text, or null if none match; throws
     * if descriptions is unset or an entry's code is null.
     */
    public String byLanguage(String languageCode)
    {
        for(int i = 0; i < descriptions.size(); i++)
        {
            ActivityDescription pd = descriptions.get(i);
            if(pd.getLanguageCode().equals(languageCode))
            {
                return pd.getDescription();
            }
        }

        return null;
    }

}
