/*
 * Radio options used by Vessel's deprecated radio field, with NONE meaning none.
 */
package ie.velvinor.delphinus.net.model;

public enum Radio {
    NONE,
    VHF,
    VHF_DSC
}
