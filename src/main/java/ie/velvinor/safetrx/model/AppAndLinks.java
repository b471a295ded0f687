/*
 * Top-level container holding an ordered list of AppAndLinkSection objects, each with its own name
 * and organisations.
 */
package ie.velvinor.safetrx.model;

import java.util.List;

public class AppAndLinks {
    private List<AppAndLinkSection> list;

    public List<AppAndLinkSection> getList() {
        return list;
    }

    public void setList(List<AppAndLinkSection> list) {
        this.list = list;
    }
}
