/*
 * Network-side engine kinds; Vessel's engine field uses the domain enum of the same name instead.
 */
package ie.velvinor.delphinus.net.model;

public enum EngineTypeEnum {
    NONE,
    INBOARD,
    OUTBOARD
}
