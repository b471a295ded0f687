/*
 * Carries a list of Ice contacts as a request body; the constructor and setter keep the caller's
 * list reference, so later changes to that list show through.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;

public class UpdateIceListRequest {
    private List<Ice> iceContactList;

    public UpdateIceListRequest(List<Ice> iceContactList) {
        this.iceContactList = iceContactList;
    }

    public List<Ice> getIceContactList() {
        return iceContactList;
    }

    public void setIceContactList(List<Ice> iceContactList) {
        this.iceContactList = iceContactList;
    }
}
