package ie.velvinor.safetrx.model;

/**
 * One organisation listed in an AppAndLinkSection: its name and the link it opens.
 */
public class AppAndLinkOrganisation {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
