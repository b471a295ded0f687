package ie.velvinor.delphinus.domain;

/**
 * One feature the user has, as listed in Features. The name is the feature key, for example
 * "safetrx.FEATURE_SAILING", and order sets its place in Features.list().
 */
public class Feature {

    private String name;
    private int order;

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }
}
