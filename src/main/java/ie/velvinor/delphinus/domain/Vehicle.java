/*
 * Holds five text fields about a vehicle, each with a plain getter and setter that store and
 * return the value unchanged, with no checks, so null or empty text is kept as given.
 */
package ie.velvinor.delphinus.domain;

/**
 * The road vehicle (and trailer) a user tows with, kept on the user's account.
 */
public class Vehicle {

    private String registration;
    /**
     * Set on its own, separate from registration, so either may be filled while the other stays
     * null.
     */
    private String trailerRegistration;
    private String make;
    private String model;
    /**
     * Free text; this class accepts any colour string.
     */
    private String colour;

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getTrailerRegistration() {
        return trailerRegistration;
    }

    public void setTrailerRegistration(String trailerRegistration) {
        this.trailerRegistration = trailerRegistration;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
