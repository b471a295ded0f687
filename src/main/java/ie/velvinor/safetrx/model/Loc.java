/*
 * A latitude and longitude pair, set once by the constructor, with no accessors.
 */
package ie.velvinor.safetrx.model;

public class Loc {

    private double latitude;
    private double longitude;

    public Loc(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
