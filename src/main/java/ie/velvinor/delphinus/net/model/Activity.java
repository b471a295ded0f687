/*
 * Plain data holder for an id and its list of ActivityDescription entries.
 */
package ie.velvinor.delphinus.net.model;

import java.util.List;

public class Activity {
    private String _id;
    private List<ActivityDescription> descriptions;
}
