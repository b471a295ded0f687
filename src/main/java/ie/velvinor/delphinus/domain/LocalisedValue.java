/*
 * A plain bean: both fields start null and change only through the setters, which accept any text
 * without checking the code.
 */
package ie.velvinor.delphinus.domain;

/**
 * A text in the language named by languageCode.
 */
public class LocalisedValue {

    private String languageCode;
    private String value;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
