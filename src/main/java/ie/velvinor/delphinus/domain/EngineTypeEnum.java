/*
 * Enumerates engine kinds: none, inboard or outboard.
 */
package ie.velvinor.delphinus.domain;

public enum EngineTypeEnum {
    NONE, INBOARD, OUTBOARD
}
