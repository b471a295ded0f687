/*
 * A plain holder pairing a language code with one description text. Both are read and written only
 * through getters and setters, and neither value is checked.
 */
package ie.velvinor.safetrx.domain;

/**
 * One description text for the language named by languageCode.
 */
public class ActivityDescription {

    private String languageCode;
    private String description;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
