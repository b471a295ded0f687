/*
 * Declares a public class with no fields or methods beyond the implicit default constructor.
 */
package ie.velvinor.delphinus.view.map;

public class VesselOverlay {
}
