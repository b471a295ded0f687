/*
 * Declares no members of its own, so it carries exactly Trip's state and behaviour under a
 * separate type.
 */
package ie.velvinor.delphinus.domain;

public class TripState extends Trip {
}
