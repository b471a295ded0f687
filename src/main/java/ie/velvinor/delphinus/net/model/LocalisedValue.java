package ie.velvinor.delphinus.net.model;

/**
 * A text in the language named by languageCode.
 */
public class LocalisedValue {
    private String languageCode;
    private String value;

    public ie.velvinor.delphinus.domain.LocalisedValue toDomain() {
        ie.velvinor.delphinus.domain.LocalisedValue domain = new ie.velvinor.delphinus.domain.LocalisedValue();
        domain.setLanguageCode(languageCode);
        domain.setValue(value);
        return domain;
    }

    @Override
    public String toString() {
        return "LocalisedValue{" +
                "languageCode='" + languageCode + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
