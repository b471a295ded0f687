/*
 * Equipment kinds that a Comms entry can name, with NONE meaning none.
 */
package ie.velvinor.delphinus.net.model;

public enum CommsTypeEnum {
    NONE,
    VHF,
    VHF_DSC,
    VHF_HANDHELD,
    VHF_HANDHELD_DSC,
    PLB,
    EPIRB,
    AIS_TRANSPONDER,
    SAT_PHONE
}
