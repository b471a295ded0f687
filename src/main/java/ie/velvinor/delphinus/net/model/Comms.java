/*
 * Pairs a CommsTypeEnum value with an identifier string.
 */
package ie.velvinor.delphinus.net.model;

public class Comms {
    private CommsTypeEnum type;
    private String identifier;
}
