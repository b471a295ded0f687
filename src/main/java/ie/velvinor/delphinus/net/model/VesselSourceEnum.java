/*
 * Declares two vessel source constants used as plain values.
 */
package ie.velvinor.delphinus.net.model;

public enum VesselSourceEnum {
    SAFETRX_VESSEL, FLBI_VESSEL
}
