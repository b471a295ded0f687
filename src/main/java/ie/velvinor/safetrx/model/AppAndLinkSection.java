/*
 * Mutable holder that pairs a section name with the list of AppAndLinkOrganisation entries shown
 * under it. The setter stores the caller's list reference as given and the getter returns that
 * same reference, so both sides share one list.
 */
package ie.velvinor.safetrx.model;

import java.util.List;

public class AppAndLinkSection {
    private List<AppAndLinkOrganisation> appAndLinkOrganisationList;
    private String sectionName;

    public List<AppAndLinkOrganisation> getAppAndLinkOrganisationList() {
        return appAndLinkOrganisationList;
    }

    public void setAppAndLinkOrganisationList(List<AppAndLinkOrganisation> appAndLinkOrganisationList) {
        this.appAndLinkOrganisationList = appAndLinkOrganisationList;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
}
