/*
 * Wraps one domain vessel type value and declares no accessors.
 */
package ie.velvinor.delphinus.net.model;

@SuppressWarnings("unused")
public class VesselType {
    private ie.velvinor.delphinus.domain.VesselTypeEnum type;
}
