/*
 * Beacon kinds used by the deprecated emergencyBeacon list in Vessel.
 */
package ie.velvinor.delphinus.net.model;

public enum EmergencyBeacon {
    PLB,
    EPIRB
}
