/*
 * Holds one description text together with its language code.
 */
package ie.velvinor.delphinus.net.model;

public class ActivityDescription {
    private String languageCode;
    private String description;
}
